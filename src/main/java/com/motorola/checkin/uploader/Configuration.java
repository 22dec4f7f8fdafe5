package com.motorola.checkin.uploader;

/** Keys of the uploader's settings, read through IBcsConfig.getConfigValue. */
public enum Configuration {
    MMAPI_APP_ID("checkin.mmapi.app_id");

    private final String mName;

    Configuration(final String name) {
        mName = name;
    }

    public String dbName() {
        return mName;
    }
}
