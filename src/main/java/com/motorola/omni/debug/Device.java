/*
 * Plain data holder for a device's id, display names and node id.
 */
package com.motorola.omni.debug;

public class Device {

    public String deviceUid;

    public String name;

    public String productName;

    public String nodeId;
}
