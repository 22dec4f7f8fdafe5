/*
 * A mutable holder for one lap: a String id and long time, distance and pace, each 0 or null until
 * set, with a debug toString; the code fixes no units.
 */
package com.motorola.omni.common.fitness;

public class LapData {

    private String lapId;
    private long lapTime;
    private long lapDistance;
    private long lapPace;

    public String getLapId() {
        return lapId;
    }

    public void setLapId(String lapId) {
        this.lapId = lapId;
    }

    public long getLapTime() {
        return lapTime;
    }

    public void setLapTime(long lapTime) {
        this.lapTime = lapTime;
    }

    public long getLapDistance() {
        return lapDistance;
    }

    public void setLapDistance(long lapDistance) {
        this.lapDistance = lapDistance;
    }

    public long getLapPace() {
        return lapPace;
    }

    public void setLapPace(long lapPace) {
        this.lapPace = lapPace;
    }

    /**
     * For id "3" and time 60 with the rest unset, this gives LapData{lapId='3', lapTime=60,
     * lapDistance=0, lapPace=0}.
     */
    @Override
    public String toString() {
        return "LapData{" +
                "lapId='" + lapId + '\'' +
                ", lapTime=" + lapTime +
                ", lapDistance=" + lapDistance +
                ", lapPace=" + lapPace +
                '}';
    }
}
