package com.motorola.notification.client;

/** An app's handle on the notification service, from NotifClientFactory. */
public interface NotifClient {
    /** Registers the app type; the listener gets the result in onRegistered. */
    void register(String appType, String appTypeSecret);
}
