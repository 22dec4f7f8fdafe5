package com.motorola.checkin.uploader;

/** What the uploader host asks BcsCore to do. */
public enum Event {
    CALL_HOME_FT,
    CALL_HOME,
    PERIODIC,
    CONFIG,
    PROFILE
}
