/*
 * Builds a fake workout record for testing from a length in minutes, a GPS-track mode flag and an
 * indoor/outdoor value. generateWorkout fills the record's header fields and a JSON summary, then
 * gets each time series from generatePlot and, for outdoor records, a location track from
 * generateLoc. clamp bounds the hour count and the plot values. Each call reads the clock and
 * makes new Random instances, so results cannot be repeated.
 */
package com.motorola.omni.debug;

import com.motorola.omni.common.fitness.WorkOutsDBObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutGenerator {

    private static final String TAG = WorkoutGenerator.class.getSimpleName();

    private int minutes;
    /**
     * Only picks the GPS track shape in generateLoc; whether each plot is random is fixed at its
     * call below.
     */
    private boolean random;
    private int outDoor;

    public WorkoutGenerator(int minutes, boolean random, int outDoor) {
        this.minutes = minutes;
        this.random = random;
        this.outDoor = outDoor;
    }

    public WorkOutsDBObject generateWorkout() throws IOException, JSONException {
        // Whole hours, truncated and then clamped to 1..1000: 30 minutes gives 0 and then 1, and
        // 150 gives 2, which means 12 laps and 6 pause times.
        int HOURS = clamp(1, 1000, minutes/60);
        int NUM_LAPS = HOURS * 6;
        int NUM_PAUSES = HOURS * 3;
        int METERS_PER_HOUR = 9654;
        int CALS_PER_HOUR = 200;
        int STEPS_PER_HOUR = 6000;

        Random r = new Random();

        WorkOutsDBObject workoutLog = new WorkOutsDBObject();
        workoutLog.goalType = 2;
        workoutLog.goalMet = 1;
        workoutLog.goalValue = "10000";
        workoutLog.lapLength = 1609;
        workoutLog.inout = outDoor;
        workoutLog.type = 0;

        // Sample summary object with HR zone info
        String WorkoutSummary = "";
        // The summary totals are fixed sample values; only the five heart-rate zone entries vary.
        JSONObject summaryObj = new JSONObject();
        summaryObj.put("totalSteps", 10000);
        summaryObj.put("totalCalorie", 1234);
        summaryObj.put("sensorDistance", 12345);
        summaryObj.put("rawSensorDistance", 10123);
        summaryObj.put("calibratedDistance", 12312);
        summaryObj.put("gpsDistance", 16893);
        summaryObj.put("avgHR", 145);
        summaryObj.put("avgPace", 380);
        summaryObj.put("maxHR", 183);
        summaryObj.put("maxPace", 200);
        JSONArray hrzDataArray = new JSONArray();
        for (int i = 0; i < 5; i++) {
            JSONObject zoneObj = new JSONObject();
            zoneObj.put("zoneId", i);
            // Zone i's duration falls in [i*1000, i*1000+998], so zone 3 gets 3000..3998; avgHR is
            // 0..219.
            zoneObj.put("duration", (i * 1000) + r.nextInt(999));
            zoneObj.put("avgHR", r.nextInt(220));
            hrzDataArray.put(zoneObj);
        }
        summaryObj.put("HRZData", hrzDataArray);
        WorkoutSummary = summaryObj.toString();
        workoutLog.summary = WorkoutSummary;

        StringBuilder sb = new StringBuilder();
        // lap,seconds,meters,steps
        int dur, steps, dist;
        // Each lap is "lap,seconds,meters,steps," and laps are joined by "|"; this first pass adds
        // a separator only once the builder is non-empty.
        for (int i = 0; i < NUM_LAPS; i++) {
            if (sb.length() != 0)
                sb.append("|");
            sb.append(i+1).append(",");
            dur = r.nextInt(600);
            sb.append(dur).append(",");
            dist = r.nextInt(10000);
            sb.append(dist).append(",");
            steps = r.nextInt(500);
            sb.append(steps).append(",");
        }
        // ";" separates two lap lists of the same length; the second needs its own flag because
        // the builder is already non-empty.
        sb.append(";");
        boolean first = true;
        for (int i = 0; i < NUM_LAPS; i++) {
            if (!first)
                sb.append("|");
            else first = false;
            sb.append(i+1).append(",");
            dur = r.nextInt(600);
            sb.append(dur).append(",");
            dist = r.nextInt(10000);
            sb.append(dist).append(",");
            steps = r.nextInt(500);
            sb.append(steps).append(",");
        }
        workoutLog.laps = sb.toString();
        workoutLog.timeStamp = System.currentTimeMillis();
        List<Long> keys = new ArrayList<>(NUM_PAUSES);
        // Each pause time is now plus up to 999,999 ms, unsorted; List.toString renders the list
        // as "[t1, t2, ...]".
        for (int i = 0; i < NUM_PAUSES; i++)
            keys.add(System.currentTimeMillis()+r.nextInt(1000000));

        workoutLog.keyTimes = keys.toString();
        // Milliseconds: 60 minutes gives 3,600,000.
        workoutLog.duration = minutes*60*1000;
        // One point per second; distance, calories and steps climb by one per point and then hold
        // at their hour-scaled cap (9654 for one hour of distance).
        workoutLog.plotHR = generatePlot(minutes*60, 88, 200, true);
        workoutLog.plotDistance = generatePlot(minutes*60, 0, METERS_PER_HOUR*HOURS, false);
        workoutLog.plotPace = generatePlot(minutes*60, 0, 900, true);
        workoutLog.plotCals = generatePlot(minutes*60, 0, CALS_PER_HOUR*HOURS, false);
        workoutLog.plotSteps = generatePlot(minutes*60, 0, STEPS_PER_HOUR*HOURS, false);

        if (workoutLog.inout == 1)
            workoutLog.gpsPoints = generateLoc(minutes*60, random);

        return workoutLog;
    }

    private String generateLoc(int num, boolean random) throws JSONException {
        Random r = new Random();

        JSONObject obj = new JSONObject();
        JSONArray locArray = new JSONArray();
        long now = System.currentTimeMillis();
        double base_lat = 88.7777777777778, base_long = 19.5555555555557;
        double lat, lon, div = 0;

        for (int i = 0; i < num; i++) {
            JSONObject point = new JSONObject();
            point.put("timeStamp", (i*1000)+now);
            if (random) {
                div = r.nextDouble();
                if (div == 0) div = 1;
            } else {
                // Monotonic mode divides by the index, with 0 replaced by 1, so the offsets run 1,
                // 1, 0.5, 0.33 and move toward the base point.
                div = i;
                if (div == 0) div = 1;
            }
            lat = base_lat + (1 / div);
            point.put("lat", lat);
            lon = base_long + (1 / div);
            point.put("long", lon);

            locArray.put(point);
        }

        obj.put("LocationArray", locArray);

        return obj.toString();
    }

    /**
     * Returns num "time|value" pairs joined by ";", where time is the start clock plus i.
     */
    private String generatePlot(int num, int lower, int upper, boolean random) {
        Random r = new Random();
        StringBuilder sb = new StringBuilder();

        long now = System.currentTimeMillis();

        for (int i = 0; i < num; i++) {
            if (i != 0) sb.append(";");
            sb.append(i+now).append("|");
            // nextInt(upper) needs a positive upper; for heart rate, 88..287 is clamped so any
            // draw of 112 or more gives 200.
            if (random) sb.append(clamp(lower, upper, r.nextInt(upper)+lower));
            else sb.append(clamp(lower, upper, lower + i));
        }

        return sb.toString();
    }

    private int clamp(int low, int high, int thing) {
        int ret = thing;
        if (ret < low) ret = low;
        else if (ret > high) ret = high;
        return ret;
    }
}
