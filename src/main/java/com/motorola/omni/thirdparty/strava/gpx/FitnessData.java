/*
 * Turns one stored workout record into a list of per-sample track points for GPX export. The
 * constructor parses the record's distance plot, key-time list and heart-rate plot into string
 * arrays. getTrackPoints then walks the distance samples, formats each sample's timestamp as UTC
 * ISO text, and pairs it with the heart-rate entry at the same index. It also attaches the GPS fix
 * that fillGPSData mapped to the same whole second. getTrackPoints must only run when the record
 * has a distance plot, because distancePlotArray stays null otherwise.
 */
package com.motorola.omni.thirdparty.strava.gpx;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.fitness.WorkOutsDBObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class FitnessData {
    private static final String TAG = FitnessData.class.getName();

    private WorkOutsDBObject mWorkOutsDBObject;
    private Context mContext;

    /**
     * Each array stays null when its record field is empty; getTrackPoints null-checks hrPlotArray
     * but indexes distancePlotArray directly.
     */
    String[] distancePlotArray = null;
    String[] keyTimesArray = null;
    String[] hrPlotArray = null;

    public FitnessData (WorkOutsDBObject workOutsDBObject, Context c) {
        mContext = c;
        mWorkOutsDBObject = workOutsDBObject;

        if(!TextUtils.isEmpty(mWorkOutsDBObject.plotDistance)) {
            distancePlotArray = CommonUtils.getPlotValues(mContext, mWorkOutsDBObject.plotDistance);
        }

        // Dropping the first and last characters and splitting on commas turns "[10, 20]" into
        // "10" and " 20"; trim runs on the whole string, so pieces after the first can keep a
        // leading space.
        if (!TextUtils.isEmpty(mWorkOutsDBObject.keyTimes)) {
            String keyTimesString = mWorkOutsDBObject.keyTimes;
            // strip the surrounding brackets before splitting
            keyTimesArray = keyTimesString.substring(1, keyTimesString.length() -1).trim().split(",");
        }

        if (!TextUtils.isEmpty(mWorkOutsDBObject.plotHR)) {
            hrPlotArray = CommonUtils.getPlotValues(mContext, mWorkOutsDBObject.plotHR);
        }
    }

    /**
     * Step between distance samples: 1 emits every sample, 2 would emit every other one, and heart
     * rate is read at the same stepped index.
     */
    int recordDataInterval = 1;

    ArrayList<TrackPoint> getTrackPoints(){
        ArrayList<TrackPoint> trackList = new ArrayList<TrackPoint>();

        HashMap<Long, GPSPoint> gpsPoints = fillGPSData();

        // The Z pattern in UTC yields an offset of "+0000", e.g. epoch 0 gives
        // "1970-01-01T00:00:00+0000", which GPXSegments.addZLiteral later rewrites to "Z".
        DateFormat dateFormatISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        dateFormatISO.setTimeZone(TimeZone.getTimeZone("UTC"));

        int size = distancePlotArray.length;
        int i = 0;
        while(i < size){
            // each entry is "timestamp|distance"
            String[] arr = distancePlotArray[i].split("\\|");

            // Date treats this value as milliseconds since the epoch, and the GPS lookup below
            // divides it by 1000 to get seconds.
            long timeStamp = Long.parseLong(arr[0].trim());
            TrackPoint trackPoint = new TrackPoint();

            Date dt = new Date(timeStamp);
            String strDt = dateFormatISO.format(dt);
            trackPoint.setDateTime(strDt);

            float distance = Float.parseFloat(arr[1].trim());
            trackPoint.setDistance(distance);

            // a heart rate of 0 means no heart rate data for this point
            int heartRate = 0;
            // Heart rate is matched to the distance sample by position, not by timestamp; when the
            // heart-rate plot is shorter, the later points keep 0.
            if (hrPlotArray != null && i < hrPlotArray.length) {
                heartRate = Integer.parseInt(hrPlotArray[i].trim().split("\\|")[1].trim());
            }
            trackPoint.setHeartRate(heartRate);

            // When fillGPSData returns null, or no fix shares this second, lat and longi keep
            // their default 0.0.
            if (null != gpsPoints) {
                // GPS points are keyed by time in seconds
                GPSPoint gPSPoint = gpsPoints.get(timeStamp/1000);
                if (null != gPSPoint) {
                    trackPoint.setLat(gPSPoint.getLat());
                    trackPoint.setLongi(gPSPoint.getLongi());
                }
            }

            trackList.add(trackPoint);

            i = i + recordDataInterval;

        }

        return trackList;
    }

    /**
     * Returns null, rather than an empty map, when inout is 0 or the record has no GPS string;
     * getTrackPoints treats both the same way.
     */
    HashMap<Long, GPSPoint>  fillGPSData(){
        HashMap<Long, GPSPoint> gpsMap = null;
        if (mWorkOutsDBObject.inout == 0 || null == mWorkOutsDBObject.gpsPoints)
            return gpsMap;

        gpsMap = new HashMap<Long, GPSPoint>();

        String[] gpsPoints = CommonUtils.getPlotValues(mContext, mWorkOutsDBObject.gpsPoints);

        // each entry is "timestamp|lat|lon"
        for (int indx=0; indx<gpsPoints.length-1; indx++){
            String[] arr = gpsPoints[indx].split("\\|");
            GPSPoint point = new GPSPoint();
            point.setLat(Double.parseDouble(arr[1]));
            point.setLongi(Double.parseDouble(arr[2]));
            long milisec = Long.parseLong(arr[0]);
            long sec = milisec/1000;
            // Integer division collapses fixes within the same second: 1000 and 1999 ms both give
            // key 1, so the later entry overwrites the earlier.
            gpsMap.put(sec, point);
        }

        if (gpsMap.isEmpty()){
            Log.i(TAG, "!!!!NO GPS Location points in this Workout!!!!");
        }

        return gpsMap;
    }


    /**
     * One exported sample; heartRate 0 and lat/longi 0.0 stand for missing data, and the GPX
     * writer relies on the 0 heart-rate marker.
     */
    class TrackPoint{
        String dateTime;

        int heartRate;
        float distance;
        double lat;
        double longi;


        public String getDateTime() {
            return dateTime;
        }
        public void setDateTime(String dateTime) {
            this.dateTime = dateTime;
        }
        public int getHeartRate() {
            return heartRate;
        }
        public void setHeartRate(int heartRate) {
            this.heartRate = heartRate;
        }
        public float getDistance() {
            return distance;
        }
        public void setDistance(float distance) {
            this.distance = distance;
        }
        public double getLat() {
            return lat;
        }
        public void setLat(double lat) {
            this.lat = lat;
        }
        public double getLongi() {
            return longi;
        }
        public void setLongi(double longi) {
            this.longi = longi;
        }
    }

    /**
     * Holder for one parsed fix, stored in the per-second map and copied into a TrackPoint.
     */
    class GPSPoint{
        double lat;
        double longi;
        public double getLongi() {
            return longi;
        }
        public void setLongi(double longi) {
            this.longi = longi;
        }
        public double getLat() {
            return lat;
        }
        public void setLat(double lat) {
            this.lat = lat;
        }
    }

}
