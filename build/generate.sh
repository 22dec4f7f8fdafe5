#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library's AARs (classes onto the
# class path, res/ to aapt), then has Debian's aapt write R.java and the resource table that Robolectric loads.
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
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FRAMEWORK_RES" -J "$GEN" -F "$TARGET/resources.ap_" --extra-packages "$packages"
