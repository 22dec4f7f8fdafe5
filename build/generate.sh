#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library's AARs (classes onto the
# class path, res/ to aapt) and Robolectric's (classes onto the test class path), then has Debian's aapt
# write R.java and the resource table that Robolectric loads, protoc the check-in messages, aidl the binders.
set -euo pipefail
cd "$(dirname "$0")/.."
: "${AAPT:=aapt}" "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}" "${TARGET:=target}" "${GEN:=$TARGET/generated-sources/r}"
mkdir -p "$TARGET/classes" "$GEN"
res_args=(-S src/main/res)
packages=android.support.wearable
for aar in "$TARGET"/aars/*.aar; do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$TARGET/classes" '*.class' || [ $? -eq 11 ]; fi  # 11: a jar with no classes
    done
    touch "$dir"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
mkdir -p "$TARGET/test-classes"
for aar in "$TARGET"/test-aars/*.aar; do
  if [ -f "$aar" ]; then unzip -p "$aar" classes.jar > "$TARGET/test-aar.jar" && unzip -q -o "$TARGET/test-aar.jar" -d "$TARGET/test-classes" '*.class'; fi
done
rm -f "$TARGET/test-aar.jar"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -A src/main/assets -I "$FRAMEWORK_RES" -J "$GEN" -F "$TARGET/resources.ap_" --extra-packages "$packages"
# the check-in server's wire messages (protobuf) and the app's binder interfaces (AIDL)
if ls src/main/proto/*.proto >/dev/null 2>&1; then
  protoc --java_out="$GEN" -Isrc/main/proto src/main/proto/*.proto
fi
if [ -d src/main/aidl ]; then
  find src/main/aidl -name '*.aidl' -exec aidl -Isrc/main/aidl -o"$GEN" {} \;
fi
