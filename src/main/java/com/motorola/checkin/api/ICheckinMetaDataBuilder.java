package com.motorola.checkin.api;

/** Describes the device in the metadata of a check-in upload. */
public interface ICheckinMetaDataBuilder {

    /** @return a JSON object string, or null if it cannot be built */
    String buildDeviceInfo();

    /** @return a JSON object string of key-value device properties, or null */
    String buildDeviceProperties();

    String getSwVersion();
}
