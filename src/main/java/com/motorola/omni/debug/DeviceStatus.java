/*
 * Plain data holder for a device's status flags, each stored as an int.
 */
package com.motorola.omni.debug;

public class DeviceStatus {

    public String deviceUid;

    public int valid;

    public int connected;

    public int charging;
}
