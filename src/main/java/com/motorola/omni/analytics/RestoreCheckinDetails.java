/*
 * Plain holder with a getter and a setter per field and no checks; a new instance has null strings
 * and zero status and duration.
 */
package com.motorola.omni.analytics;

/**
 * One restore outcome for the restore-status checkin.
 */
public class RestoreCheckinDetails {
    private String type;
    private String dataType;
    /**
     * Stored as a raw int with no range check.
     */
    private int status;
    private long duration;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
