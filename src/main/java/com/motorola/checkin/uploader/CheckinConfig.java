/*
 * Keeps the uploader's settings and counters in the private "checkin_config" SharedPreferences.
 * Each getter reads one key with a fixed default, and each setter writes with apply. update()
 * fills the flag that updatedConfig() returns and sets need_checkin when the software version
 * differs from the one seen last. The software version is read once at construction and compared
 * with values stored by earlier runs.
 */
package com.motorola.checkin.uploader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.motorola.checkin.collector.CheckinMetaDataBuilder;
import com.motorola.data.gcs.protobuf.CommonProtocol;

/**
 * Settings and upload state of the uploader, kept in the "checkin_config" preferences. A setting
 * that is not stored there takes its default.
 */
final class CheckinConfig implements IBcsConfig {
    private final SharedPreferences mPrefs;
    /**
     * A snapshot taken once from the metadata builder; every version comparison below uses it.
     */
    private final String mSwVersion;
    /**
     * False until update() runs. After that it is true when the settings string differs from the
     * stored one, including the first run when nothing is stored yet.
     */
    private boolean mUpdated;

    CheckinConfig(Context context) {
        mPrefs = context.getSharedPreferences("checkin_config", Context.MODE_PRIVATE);
        mSwVersion = new CheckinMetaDataBuilder(context).getSwVersion();
    }

    @Override
    public void update() {
        // Joins eight settings into one comma-separated string. With all defaults it is
        // "500,131072,10,false,4,false,1048576,30", and a change to any of them changes the
        // string.
        String settings = eventsPerCall() + "," + maxUploadSize() + "," + maxCalls() + ","
                + uploadCheckinOverWifi() + "," + maxCheckinsPerHour() + ","
                + uploadLimitRuleEnabled() + "," + uploadLimitRuleSize() + ","
                + uploadLimitRulePeriod();
        mUpdated = !settings.equals(mPrefs.getString("settings", null));
        SharedPreferences.Editor editor = mPrefs.edit().putString("settings", settings);
        // new software forces a checkin
        if (!mSwVersion.equals(mPrefs.getString("seen_sw_version", mSwVersion))) {
            // The default passed to getString is mSwVersion itself, so a first run with no stored
            // version forces nothing.
            editor.putBoolean("need_checkin", true);
        }
        // seen_sw_version is rewritten on every update, so a given version change forces a
        // check-in only once. Settings and version are saved in one apply.
        editor.putString("seen_sw_version", mSwVersion).apply();
    }

    @Override
    public boolean updatedConfig() {
        return mUpdated;
    }

    /** True when asked for the first time since the device booted. */
    @Override
    public boolean justBooted() {
        // The wall-clock time of the boot, stable within one boot. For example, now 1,000,000 ms
        // with 400,000 ms since boot gives 600,000.
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        // A gap of more than 60,000 ms from the stored value counts as a new boot. The stored
        // default of 0 makes the first call ever return true, and the tolerance absorbs small
        // drift between the two clocks.
        boolean booted = Math.abs(bootTime - mPrefs.getLong("boot_time", 0)) > 60 * 1000;
        if (booted) {
            // Storing the new boot time makes later calls in the same boot return false.
            mPrefs.edit().putLong("boot_time", bootTime).apply();
        }
        return booted;
    }

    @Override
    public boolean needCheckin() {
        return mPrefs.getBoolean("need_checkin", false);
    }

    @Override
    public void clearCheckin() {
        mPrefs.edit().putBoolean("need_checkin", false).apply();
    }

    @Override
    public int eventsPerCall() {
        return mPrefs.getInt("events_per_call", 500);
    }

    @Override
    public int maxUploadSize() {
        // Defaults to 131072 bytes.
        return mPrefs.getInt("max_upload_size", 128 * 1024);
    }

    @Override
    public int maxCalls() {
        return mPrefs.getInt("max_calls", 10);
    }

    @Override
    public boolean uploadCheckinOverWifi() {
        return mPrefs.getBoolean("upload_over_wifi", false);
    }

    @Override
    public int maxCheckinsPerHour() {
        return mPrefs.getInt("max_checkins_per_hour", 4);
    }

    @Override
    public int checkinsInLastHour() {
        return mPrefs.getInt("checkins_in_last_hour", 0);
    }

    @Override
    public void incCheckinsForLastHour() {
        // This is a read followed by a write. apply updates the in-memory preferences at once, so
        // the next read sees the new count.
        mPrefs.edit().putInt("checkins_in_last_hour", checkinsInLastHour() + 1).apply();
    }

    @Override
    public void resetCheckinsForLastHour() {
        mPrefs.edit().putInt("checkins_in_last_hour", 0).apply();
    }

    @Override
    public long maxCheckinCounterStartTime() {
        // A stored value of 0 means no counting window has started yet.
        return mPrefs.getLong("checkin_counter_start_time", 0);
    }

    @Override
    public void updateMaxCheckinCounterStartTime(long time) {
        mPrefs.edit().putLong("checkin_counter_start_time", time).apply();
    }

    @Override
    public boolean uploadLimitRuleEnabled() {
        return mPrefs.getBoolean("upload_limit_enabled", false);
    }

    @Override
    public long uploadLimitRuleStartTime() {
        return mPrefs.getLong("upload_limit_start_time", 0);
    }

    @Override
    public int uploadLimitRuleSize() {
        return mPrefs.getInt("upload_limit_size", 1024 * 1024);
    }

    @Override
    public int uploadLimitRulePeriod() {
        // Defaults to 30 days.
        return mPrefs.getInt("upload_limit_period_days", 30);
    }

    @Override
    public int uploadLimitCurrentUploadedSize() {
        return mPrefs.getInt("upload_limit_current_size", 0);
    }

    @Override
    public void updateUploadLimitStartTime(long time) {
        mPrefs.edit().putLong("upload_limit_start_time", time).apply();
    }

    @Override
    public void updateUploadLimitCurrentUploadedSize(int size) {
        mPrefs.edit().putInt("upload_limit_current_size", size).apply();
    }

    @Override
    public boolean softwareWasUpdated() {
        String last = mPrefs.getString("last_checkin_sw_version", "");
        // An empty stored version means no check-in has recorded one yet, which counts as no
        // update. Otherwise any difference counts, for example stored "A" against current "B".
        return last.length() > 0 && !last.equals(mSwVersion);
    }

    @Override
    public String getSWChangeTime() {
        // Kept as a decimal string with default "0", while updateSWChangeTime takes a long.
        return mPrefs.getString("sw_change_time", "0");
    }

    @Override
    public void updateSWChangeTime(long time) {
        mPrefs.edit().putString("sw_change_time", String.valueOf(time)).apply();
    }

    @Override
    public String getSwVersion() {
        return mSwVersion;
    }

    @Override
    public void updateLastCheckinSwVersion(String version) {
        mPrefs.edit().putString("last_checkin_sw_version", version).apply();
    }

    @Override
    public String lastCheckinMetadata() {
        return mPrefs.getString("last_checkin_metadata", null);
    }

    @Override
    public void updateLastCheckinMetadata(String metadata) {
        mPrefs.edit().putString("last_checkin_metadata", metadata).apply();
    }

    @Override
    public void updateLastCheckinDevProps(String devProps) {
        mPrefs.edit().putString("last_checkin_dev_props", devProps).apply();
    }

    @Override
    public CommonProtocol.DeviceType deviceType() {
        // Always reports a handset, regardless of what is stored.
        return CommonProtocol.DeviceType.HANDSET;
    }

    /** Empty unless a device id is configured; the uploader then takes CCE's. */
    @Override
    public String getDeviceId() {
        return mPrefs.getString("device_id", "");
    }

    @Override
    public String getConfigValue(String key) {
        // A raw lookup, for example by Configuration.MMAPI_APP_ID.dbName(). It returns null when
        // the key is unset, and getString throws ClassCastException if a non-string value is
        // stored under the key.
        return mPrefs.getString(key, null);
    }
}
