/*
 * A record of one workout with public mutable fields and no behaviour. Several values are kept as
 * int or String rather than boolean or structured types, so every reader and writer must agree on
 * their encoding.
 */
package com.motorola.omni.common.fitness;

public class WorkOutsDBObject {

    public long deviceId;
    public int id;
    public String uuid;
    public int type;
    public int inout;
    public long timeStamp;
    public long duration;
    public String plotDistance;
    public String plotHR;
    public String plotSteps;
    public String plotCals;
    public String summary;
    public String keyTimes;
    public int samplingRate;
    public int goalType;
    public String goalValue;
    public int goalMet;
    public boolean isVisited;
    public String laps;
    public String gpsPoints;
    public int lapLength;
    public int isFvrt;
    public String plotPace;
    public int isUpdatePending;

}
