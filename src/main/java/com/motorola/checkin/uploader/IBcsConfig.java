/*
 * A contract for the uploader's settings and persistent counters, implemented in this document by
 * CheckinConfig over SharedPreferences. Getters return a stored value or its default; the update,
 * inc, reset and clear methods write state.
 */
package com.motorola.checkin.uploader;

import com.motorola.data.gcs.protobuf.CommonProtocol;

/** Settings and upload state of the uploader. */
public interface IBcsConfig {
    /** Re-reads the settings; updatedConfig() then tells whether they changed. */
    void update();

    boolean updatedConfig();

    /**
     * In CheckinConfig this is true only on the first call after a boot, because the call itself
     * records the boot, so a second call in the same boot returns false.
     */
    boolean justBooted();

    boolean needCheckin();

    void clearCheckin();

    int eventsPerCall();

    int maxUploadSize();

    int maxCalls();

    boolean uploadCheckinOverWifi();

    int maxCheckinsPerHour();

    int checkinsInLastHour();

    void incCheckinsForLastHour();

    void resetCheckinsForLastHour();

    /**
     * The start of the window over which checkinsInLastHour counts; CheckinConfig returns 0 before
     * one is set.
     */
    long maxCheckinCounterStartTime();

    void updateMaxCheckinCounterStartTime(long time);

    boolean uploadLimitRuleEnabled();

    long uploadLimitRuleStartTime();

    int uploadLimitRuleSize();

    /** In days. */
    int uploadLimitRulePeriod();

    int uploadLimitCurrentUploadedSize();

    void updateUploadLimitStartTime(long time);

    void updateUploadLimitCurrentUploadedSize(int size);

    boolean softwareWasUpdated();

    /**
     * Returned as a string, while updateSWChangeTime takes a long.
     */
    String getSWChangeTime();

    void updateSWChangeTime(long time);

    String getSwVersion();

    void updateLastCheckinSwVersion(String version);

    String lastCheckinMetadata();

    void updateLastCheckinMetadata(String metadata);

    void updateLastCheckinDevProps(String devProps);

    CommonProtocol.DeviceType deviceType();

    String getDeviceId();

    String getConfigValue(String key);
}
