/*
 * Turns a stored workout's plot strings into the values FitGenerator encodes: session totals, and
 * a time-ordered list mixing START/STOP events with per-sample records. The constructor splits the
 * key-times and distance-plot strings once, and generateSessionData and generateChronologicalData
 * then read those arrays. The chronological pass looks up heart rate by sample index and GPS
 * position by whole second. Events drive the list: each STOP pulls in the records up to its time,
 * resuming where the previous segment stopped.
 */
package com.motorola.omni.thirdparty.strava.fit;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garmin.fit.DateTime;
import com.garmin.fit.Event;
import com.garmin.fit.EventType;
import com.garmin.fit.Sport;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.fitness.WorkOutsDBObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FitnessData {

    private static final String TAG = FitnessData.class.getName();

    private WorkOutsDBObject mWorkOutsDBObject;
    private Context mContext;
    /**
     * Entries are read as "timestamp|distance", with timestamps in milliseconds; stays null when
     * the workout has no distance plot.
     */
    String[] distancePlotArray = null;
    /**
     * Alternating start and stop times in milliseconds: even indices are starts and odd indices
     * are stops.
     */
    String[] keyTimesArray = null;
    /**
     * Step between samples read; 1 reads every sample.
     */
    int recordDataInterval = 1;
    /**
     * Selects the event-driven pass in generateChronologicalData; RECORD would emit records only,
     * with no events.
     */
    private static final ChronologicalDataType TOP_MOST_CHRONOLOGICAL_DATA = ChronologicalDataType.EVENT;

    public FitnessData(WorkOutsDBObject workOutsDBObject, Context context) {
        mContext = context;
        mWorkOutsDBObject = workOutsDBObject;

        if (!TextUtils.isEmpty(mWorkOutsDBObject.plotDistance)) {
            distancePlotArray = CommonUtils.getPlotValues(mContext, mWorkOutsDBObject.plotDistance);
        }

        if (!TextUtils.isEmpty(mWorkOutsDBObject.keyTimes)) {
            String keyTimesString = mWorkOutsDBObject.keyTimes;
            // The first and last characters are stripped before splitting on commas; for example,
            // "[1000, 61000]" becomes "1000" and " 61000", and the spaces are trimmed when parsed.
            keyTimesArray = keyTimesString.substring(1, keyTimesString.length() - 1).trim().split(",");
        }
    }

    SessionData generateSessionData() {

        String summary = mWorkOutsDBObject.summary;

        SessionData sessionData = new SessionData();
        sessionData.setSport(Sport.RUNNING);
        // Requires the constructor to have filled keyTimesArray. Elapsed time is the last key time
        // minus the first: key times 1000, 61000, 91000, 151000 give 150000 ms, or 150.0 s. Timer
        // time comes from the stored duration instead.
        long totalElapsedTime = Long.parseLong(keyTimesArray[keyTimesArray.length - 1].trim()) - Long.parseLong(keyTimesArray[0].trim());
        sessionData.setElapsedTime(toSeconds(totalElapsedTime));
        sessionData.setTimerTime(toSeconds(mWorkOutsDBObject.duration));
        float totalDistance;
        if (distancePlotArray != null) {
            // Total distance is the distance field of the last plot entry; without a plot it stays
            // 0.
            totalDistance = Float.parseFloat(distancePlotArray[distancePlotArray.length - 1].split("\\|")[1].trim());
            sessionData.setDistance(totalDistance);
        }
        return sessionData;
    }

    ArrayList<ChronologicalData> generateChronologicalData() {
        ArrayList<ChronologicalData> chronologicalDataArrayList = new ArrayList<>();

        // Returning null instead of the empty list makes FitGenerator log and skip the
        // chronological messages.
        if (distancePlotArray == null) {
            return null;
        }

        // Get the GPS data from the workout's GPS points.
        HashMap<Long, GPSPoint> gpsPointsHashMap = fillGPSData();

        // Heart-rate entries are read by the same index as distance entries, taking the value
        // after the bar, so this plot must have at least as many entries as the distance plot.
        String[] hrPlotArray = CommonUtils.getPlotValues(mContext, mWorkOutsDBObject.plotHR);

        if (TOP_MOST_CHRONOLOGICAL_DATA.equals(ChronologicalDataType.EVENT)) {
            generateEventsData(hrPlotArray, chronologicalDataArrayList, gpsPointsHashMap);
        } else if (TOP_MOST_CHRONOLOGICAL_DATA.equals(ChronologicalDataType.RECORD)) {
            generateRecordsData(hrPlotArray, chronologicalDataArrayList, gpsPointsHashMap);
        }

        return chronologicalDataArrayList;
    }

    /**
     * Emits one record per distance sample with no events; it is reached only when the top-most
     * type is RECORD.
     */
    void generateRecordsData(String[] hrPlotArray, ArrayList<ChronologicalData>
            chronologicalDataArrayList, HashMap<Long, GPSPoint> gpsPointsHashMap) {
        String[] distanceAndTimeStamp;
        int length = distancePlotArray.length;

        for (int i = 0; i < length; i += recordDataInterval) {
            distanceAndTimeStamp = distancePlotArray[i].split("\\|");
            long timeStamp = Long.parseLong(distanceAndTimeStamp[0].trim());

            //Generate Records
            RecordData record = new RecordData();
            record.setDateTime(new DateTime(new Date(timeStamp)));
            record.setDistance(Integer.parseInt(distanceAndTimeStamp[1].trim()));

            // Get Heart Rate data for current timestamp.
            String hrString = hrPlotArray[i].trim().split("\\|")[1].trim();
            short hr = Short.parseShort(hrString);
            if (hr != 0) {
                record.setHeartRate(hr);
            }

            // Get Lat and Longi data for current timestamp.
            if (gpsPointsHashMap != null) {
                // The lookup uses whole seconds because fillGPSData keys points by seconds; for
                // example, a sample at 61500 ms matches the point stored at 61 s.
                GPSPoint point = gpsPointsHashMap.get(timeStamp / 1000);
                if (point != null) {
                    record.setLat(toSemicircle(point.getLat()));
                    record.setLongi(toSemicircle(point.getLongi()));
                }
            }
            chronologicalDataArrayList.add(record);
        }
    }

    /**
     * Emits records from recordsResumeIndex whose timestamp is ≤ keyTimesTimeStamp. It returns the
     * index of the first later sample so the next segment resumes there. If no later sample
     * exists, the array length is returned.
     */
    int generateRecordsData(int recordsResumeIndex, long keyTimesTimeStamp, String[] hrPlotArray,
                            ArrayList<ChronologicalData>
            chronologicalDataArrayList, HashMap<Long, GPSPoint> gpsPointsHashMap) {
        String[] distanceAndTimeStamp;
        int length = distancePlotArray.length;
        // The returned index is the first unread sample, not one past it, so that sample opens the
        // next segment.
        for (int i = recordsResumeIndex; i < length; i += recordDataInterval) {
            distanceAndTimeStamp = distancePlotArray[i].split("\\|");
            long timeStamp = Long.parseLong(distanceAndTimeStamp[0].trim());
            if (timeStamp > keyTimesTimeStamp) {
                return i;
            }
            //Generate Records
            RecordData record = new RecordData();
            record.setDateTime(new DateTime(new Date(timeStamp)));
            record.setDistance(Integer.parseInt(distanceAndTimeStamp[1].trim()));

            // Get Heart Rate data for current timestamp.
            String hrString = hrPlotArray[i].trim().split("\\|")[1].trim();
            short hr = Short.parseShort(hrString);
            if (hr != 0) {
                record.setHeartRate(hr);
            }
            if (gpsPointsHashMap != null) {
                GPSPoint point = gpsPointsHashMap.get(timeStamp / 1000);
                if (point != null) {
                    record.setLat(toSemicircle(point.getLat()));
                    record.setLongi(toSemicircle(point.getLongi()));
                }
            }
            chronologicalDataArrayList.add(record);
        }
        return length;
    }

    /**
     * Walks the key times in order, for example 1000, 61000, 91000, 151000: START at 1000; at
     * 61000 the records stamped up to 61000 are added, then STOP; START at 91000. At 151000 the
     * remaining records up to 151000 are added, including any stamped between 61000 and 91000,
     * then STOP. Samples after the last stop time are never emitted.
     */
    void generateEventsData(String[] hrPlotArray, ArrayList<ChronologicalData> chronologicalDataArrayList, HashMap<Long, GPSPoint> gpsPointsHashMap) {

        int recordsResumeIndex = 0;
        for (int i = 0; i < keyTimesArray.length; i++) {
            EventData eventData = new EventData();
            long keyTimesTimeStamp = Long.parseLong(keyTimesArray[i].trim());
            eventData.setDateTime(new DateTime(new Date(keyTimesTimeStamp)));
            if (i % 2 == 0) {
                eventData.setEventType(EventType.START);
            } else {
                recordsResumeIndex = generateRecordsData(recordsResumeIndex, keyTimesTimeStamp, hrPlotArray, chronologicalDataArrayList, gpsPointsHashMap);
                eventData.setEventType(EventType.STOP);
            }
            chronologicalDataArrayList.add(eventData);
        }
    }

    HashMap<Long, GPSPoint> fillGPSData() {
        HashMap<Long, GPSPoint> gpsPointsHashMap = null;
        // GPS data is read only when inout is nonzero and points exist; otherwise null is returned
        // and the records carry no position.
        if (mWorkOutsDBObject.inout != 0 && mWorkOutsDBObject.gpsPoints != null) {
            gpsPointsHashMap = new HashMap<>();
            String[] gpsPoints = CommonUtils.getPlotValues(mContext, mWorkOutsDBObject.gpsPoints);
            String[] gpsPointAttributes;
            // The loop stops one short, so the last GPS entry is not read.
            for (int i = 0; i < gpsPoints.length - 1; i++) {
                gpsPointAttributes = gpsPoints[i].split("\\|");
                GPSPoint gpsPointObject = new GPSPoint();
                gpsPointObject.setLat(Double.parseDouble(gpsPointAttributes[1]));
                gpsPointObject.setLongi(Double.parseDouble(gpsPointAttributes[2]));
                // Entries are "time|lat|long" with time in milliseconds; keying by seconds means
                // that when several points fall in one second, only the last is kept.
                long timeInSec = Long.parseLong(gpsPointAttributes[0]) / 1000;
                gpsPointsHashMap.put(timeInSec, gpsPointObject);
            }

            if (gpsPointsHashMap.isEmpty()) {
                Log.i(TAG, "!!!!NO GPS Location points in this Workout!!!!");
            }
        }
        return gpsPointsHashMap;
    }

    private static enum ChronologicalDataType {
        EVENT,
        RECORD
    }

    /**
     * Convert milliseconds to seconds
     */
    private float toSeconds(long milliseconds) {
        // Float division keeps fractional seconds, e.g. 1500 ms becomes 1.5 s.
        return milliseconds / 1000f;
    }

    /**
     * Degrees / (180 / pow(2, 31))
     */
    private int toSemicircle(Double degrees) {
        // For example, 90 degrees gives 2^30 = 1073741824, and -45 degrees gives -536870912.
        return (int) (degrees * (Math.pow(2, 31) / 180));
    }

    class SessionData {
        Sport sport;
        float distance;
        float elapsedTime;
        float timerTime;

        public Sport getSport() {
            return sport;
        }

        public void setSport(Sport sport) {
            this.sport = sport;
        }

        public float getDistance() {
            return distance;
        }

        public void setDistance(float distance) {
            this.distance = distance;
        }

        public float getElapsedTime() {
            return elapsedTime;
        }

        public void setElapsedTime(float elapsedTime) {
            this.elapsedTime = elapsedTime;
        }

        public float getTimerTime() {
            return timerTime;
        }

        public void setTimerTime(float timerTime) {
            this.timerTime = timerTime;
        }

    }

    /**
     * Common base that lets events and records share one time-ordered list.
     */
    class ChronologicalData {
        DateTime timeStamp;

        public DateTime getDateTime() {
            return timeStamp;
        }

        public void setDateTime(DateTime dateTime) {
            this.timeStamp = dateTime;
        }
    }

    class EventData extends ChronologicalData {
        EventType eventType;

        /**
         * Events are chronological markers. It is used to indicate the start or stop or lap in a workout.
         */

        public EventType getEventType() {
            return eventType;
        }

        public void setEventType(EventType eventType) {
            this.eventType = eventType;
        }

        /**
         * Every event is an activity event; only its type varies.
         */
        public Event getEvent() {
            return Event.ACTIVITY;
        }
    }

    class RecordData extends ChronologicalData {

        short heartRate;
        float distance;
        /**
         * Position in semicircles; 0 means unset, and FitGenerator does not write it.
         */
        int lat;
        int longi;

        public short getHeartRate() {
            return heartRate;
        }

        public void setHeartRate(short heartRate) {
            this.heartRate = heartRate;
        }

        public float getDistance() {
            return distance;
        }

        public void setDistance(float distance) {
            this.distance = distance;
        }

        public int getLat() {
            return lat;
        }

        public void setLat(int lat) {
            this.lat = lat;
        }

        public int getLongi() {
            return longi;
        }

        public void setLongi(int longi) {
            this.longi = longi;
        }
    }

    class GPSPoint {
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
