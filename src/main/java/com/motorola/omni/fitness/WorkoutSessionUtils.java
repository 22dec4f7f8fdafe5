/*
 * Static helpers for a workout session. They turn millisecond durations, per-kilometre paces and
 * meter distances into display strings, attach a listener to the step-related sensors and detach
 * it, and push a walk/run step calibration to the step adjustment sensor. Calibration values go
 * from setCalibrationPref or resetCalibration into the default shared preferences.
 * sendCalibrationDataToSensor then reads them, packs them with getUserStepAdjFactor and hands them
 * to the sensor, and updateCalibration runs the reset before the send. Two static flags record
 * whether the running and music icons are shown, and every caller in the process shares them.
 */
package com.motorola.omni.fitness;

import com.motorola.omni.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.motorola.omni.common.CommonUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class WorkoutSessionUtils {
    private static final String TAG = WorkoutSessionUtils.class.getSimpleName();
    /**
     * Pads whole numbers to at least two digits, so 5 becomes "05"; all the formatting methods
     * below share this one instance.
     */
    private static DecimalFormat TWO_DIGIT_FORMATTER = new DecimalFormat("00");

    /**
     * Both flags start false, are read and written only through the static accessors at the end of
     * the class, and are cleared together by resetIconControls.
     */
    private static boolean mIsRunningIconShown = false;
    private static boolean mIsMusicIconShown = false;


    /**
     * Divides value by the whole minutes in the duration (leftover seconds are dropped) and
     * formats it with at most one decimal. Under one minute the value is returned undivided. For
     * example, 25 over 150,000 ms is 25 / 2 = "12.5", and 25 over 50,000 ms is "25".
     */
    public static String valuesPerMin(double value, long duration) {
        int seconds = (int) duration / 1000;
        int minutes = seconds / 60;
        double valuePerMin = value;
        if (minutes > 0) {
            valuePerMin = value / minutes;
        }
        DecimalFormat df = new DecimalFormat("#.#");
        return df.format(valuePerMin);
    }

    /**
     * Seconds are truncated, not rounded. Without a title, 3,725,000 ms is 3725 s, which is 62
     * min, split into 1 h 2 min 5 s and shown as "1:02:05"; 125,000 ms gives "02:05". With
     * addTitle and a non-null context the seconds are dropped and unit labels from resources are
     * added, as in "1 <hunits> 2 <munits>", or "2 <munits>" under an hour. A null context falls
     * back to the untitled form.
     */
    public static String generateDurationString(long duration, boolean addTitle, Context ctxt) {
        int seconds = (int) (duration / 1000) ;
        int disp_seconds = seconds % 60;
        int minutes = seconds / 60;
        int hours = 0 ;
        // Hours are split off only from 60 minutes up, so minutes stays below 60 whenever hours is
        // non-zero.
        if (minutes > 59) {
            hours = minutes / 60;
            minutes = minutes % 60;
        }

        StringBuilder durationString = null;
        if (hours > 0) {
            durationString = new StringBuilder(String.valueOf(hours));
            if (addTitle && ctxt != null) {
                durationString.append(" ").append(ctxt.getString(R.string.hunits)).append(" ").
                        append(minutes).append(" ").append(ctxt.getString(R.string.munits));
            } else {
                String minutesString = TWO_DIGIT_FORMATTER.format(minutes);
                String secondsString = TWO_DIGIT_FORMATTER.format(disp_seconds);
                durationString.append(":").append(minutesString).append(":").append(secondsString);
            }
        } else if (addTitle && ctxt != null) {
            durationString = new StringBuilder(String.valueOf(minutes));
            durationString.append(" ").append(ctxt.getString(R.string.munits));
        } else {
            String minutesString = TWO_DIGIT_FORMATTER.format(minutes);
            String secondsString = TWO_DIGIT_FORMATTER.format(disp_seconds);
            durationString = new StringBuilder(minutesString);
            durationString.append(":").append(secondsString);
        }
        return durationString.toString();
    }

    /**
     * Uses the same arithmetic and layout as generateDurationString; only the labels differ,
     * coming from the days_or_hrs and hrs_or_mins resources, so a layout change has to be made in
     * both methods.
     */
    public static String generateStartScreenDurationString(long duration, boolean addTitle, Context ctxt) {
        int seconds = (int) (duration / 1000) ;
        int disp_seconds = seconds % 60;
        int minutes = seconds / 60;
        int hours = 0 ;
        if (minutes > 59) {
            hours = minutes / 60;
            minutes = minutes % 60;
        }

        StringBuilder durationString = null;
        if (hours > 0) {
            durationString = new StringBuilder(String.valueOf(hours));
            if (addTitle && ctxt != null) {
                durationString.append(" ").append(ctxt.getString(R.string.days_or_hrs)).append(" ").
                        append(minutes).append(" ").append(ctxt.getString(R.string.hrs_or_mins));
            } else {
                String minutesString = TWO_DIGIT_FORMATTER.format(minutes);
                String secondsString = TWO_DIGIT_FORMATTER.format(disp_seconds);
                durationString.append(":").append(minutesString).append(":").append(secondsString);
            }
        } else if (addTitle && ctxt != null) {
            durationString = new StringBuilder(String.valueOf(minutes));
            durationString.append(" ").append(ctxt.getString(R.string.hrs_or_mins));
        } else {
            String minutesString = TWO_DIGIT_FORMATTER.format(minutes);
            String secondsString = TWO_DIGIT_FORMATTER.format(disp_seconds);
            durationString = new StringBuilder(minutesString);
            durationString.append(":").append(secondsString);
        }
        return durationString.toString();
    }

    /**
     * Works like generateDurationString, except that under an hour the untitled form leaves the
     * minutes unpadded: 125,000 ms gives "2:05" instead of "02:05". Titled output uses the same
     * labels as generateStartScreenDurationString.
     */
    public static String generateDisplayDurationString(long duration, boolean addTitle, Context ctxt) {
        int seconds = (int) (duration / 1000) ;
        int disp_seconds = seconds % 60;
        int minutes = seconds / 60;
        int hours = 0 ;
        if (minutes > 59) {
            hours = minutes / 60;
            minutes = minutes % 60;
        }
        StringBuilder durationString = null;
        if (hours > 0) {
            durationString = new StringBuilder(String.valueOf(hours));
            if (addTitle && ctxt != null) {
                durationString.append(" ").append(ctxt.getString(R.string.days_or_hrs)).append(" ").
                append(minutes).append(" ").append(ctxt.getString(R.string.hrs_or_mins));
            } else {
                String secondsString = TWO_DIGIT_FORMATTER.format(disp_seconds);
                String minString = TWO_DIGIT_FORMATTER.format(minutes);
                durationString.append(":").append(minString).append(":").append(secondsString);
            }
        } else {
            if (addTitle && ctxt != null) {
                durationString = new StringBuilder(String.valueOf(minutes));
                durationString.append(" ").append(ctxt.getString(R.string.hrs_or_mins));
            } else {
                String secondsString = TWO_DIGIT_FORMATTER.format(disp_seconds);
                durationString = new StringBuilder(String.valueOf(minutes));
                durationString.append(":").append(secondsString);
            }
        }
        return durationString.toString();
    }

    /**
     * Can return null (see the two helpers), so callers must handle a missing pace string.
     */
    public static String generatePaceString(long pacePerMeter, boolean imperialUnits) {
        if (imperialUnits) {
            return generateMilesPaceString(pacePerMeter);
        } else {
            return generateKMPaceString(pacePerMeter);
        }
    }

    /**
     * The value is treated as seconds per 1,000 meters and scaled by 1609/1000 to seconds per
     * mile, with truncation. For 300 that is 482 s, giving "8'02\"". The result is null for
     * non-positive input, for paces of 60 minutes or more, or when minutes and seconds are both
     * zero.
     */
    public static String generateMilesPaceString(long pacePerMeter) {
        String durationString = null;
        if (pacePerMeter > 0) {
            long seconds = ((int)(pacePerMeter * 1609) / 1000);
            long disp_seconds = seconds % 60;
            long minutes = seconds / 60;
            if (minutes <= 59) {
                String secondsString = TWO_DIGIT_FORMATTER.format(disp_seconds);
                if (disp_seconds != 0 || minutes != 0) {
                    durationString = String.valueOf(minutes) + "'"
                            + secondsString + "\"";
                }
            }
        }
        return durationString;
    }

    /**
     * Reads the value directly as seconds per kilometre, matching the scaling in the miles
     * version. 300 gives "5'00\"", while 3600 or more gives null because minutes would pass 59.
     */
    public static String generateKMPaceString(long pacePerMeter) {
        String durationString = null;
        if (pacePerMeter > 0) {
            long disp_seconds = pacePerMeter % 60;
            long minutes = pacePerMeter / 60;
            if (minutes <= 59) {
                String secondsString = TWO_DIGIT_FORMATTER.format(disp_seconds);
                if (disp_seconds != 0 || minutes != 0) {
                    durationString = String.valueOf(minutes) + "'"
                            + secondsString + "\"";
                }
            }
        }
        return durationString;
    }

    public static long getPacePerMeter(long duration, int distanceInMeters) {
        return CommonUtils.getPacePerMeter(duration, distanceInMeters);
    }

    /**
     * Two-decimal form of the method below.
     */
    public static String generateDistanceString(Context context, int distance, boolean isImperialUnits) {
        return generateDistanceString(context, distance, isImperialUnits, false);
    }

    /**
     * Generate the distance to show in the exercise screen
     *
     */
    public static String generateDistanceString(Context context, int distance,
            boolean isImperialUnits, boolean singleDecimal) {
        String dispDistance;
        // Miles come from float division, and the fraction is truncated to hundredths. 5000 m is
        // 3.1075 mi, giving "3" + decimal + "10", or "3" + decimal + "1" with singleDecimal. The
        // separator comes from the decimal string resource, not from the locale.
        if (isImperialUnits) {
            float totalMiles = convertMetersToMiles(distance);
            int miles = (int) (totalMiles);
            int remainder = (int) ((totalMiles - miles) * 100);
            dispDistance = (String.valueOf(miles)
                    + context.getResources().getString(R.string.decimal)
                    + (singleDecimal ? (remainder / 10) : TWO_DIGIT_FORMATTER.format(remainder)));
        } else {
            // Metric uses integer arithmetic only and truncates to tens of meters. 12,345 m gives
            // 12 km and 345 / 10 = 34, so "12" + decimal + "34", or "12" + decimal + "3" with
            // singleDecimal.
            int kms = distance / 1000;
            int remainder = (distance % 1000) / 10;
            dispDistance = (String.valueOf(kms)
                    + context.getResources().getString(R.string.decimal)
                    + (singleDecimal ? (remainder / 10) : TWO_DIGIT_FORMATTER.format(remainder)));

        }
        return dispDistance;
    }

    /**
     * Uses 1609 m per mile, the same factor as convertMetersToMiles and the miles pace scaling, so
     * a round trip returns the input up to float rounding.
     */
    public static double convertMilesToMeters(float valueInMiles) {
        return valueInMiles * 1609;
    }

    public static float convertMetersToMiles(float valueInMeters) {
        return (valueInMeters/1609);
    }

    // Registers the pedometer sensor (type 65537) and sensor type 21
    public static void registerAllSensors(Context ctx,
                                          SensorEventListener listenerService) {
        // The last argument of registerListener is the sampling period in microseconds, so both
        // sensors are asked for one event per second.
        SensorManager sm = (SensorManager)ctx.
                getSystemService(Context.SENSOR_SERVICE);
        sm.registerListener(listenerService,
                sm.getDefaultSensor(65537),
                1000000);
        sm.registerListener(listenerService,
                sm.getDefaultSensor(21),
                1000000);
    }

    public static void unregisterSensor(Context ctx,
                                        SensorEventListener listenerService) {
        SensorManager sm = (SensorManager)ctx.
                getSystemService(Context.SENSOR_SERVICE);
        // Unregistering by listener alone detaches it from every sensor it was registered on,
        // which covers both registration methods here.
        sm.unregisterListener(listenerService);
    }

    /**
     * Registers only the pedometer sensor, at the same one-second period as registerAllSensors.
     */
    public static void registerPedometerSensor(Context ctx, SensorEventListener listenerService){
        SensorManager sm = (SensorManager)ctx.
                getSystemService(Context.SENSOR_SERVICE);
        sm.registerListener(listenerService,
                sm.getDefaultSensor(65537),
                1000000);
    }

    public static String getTime() {
        Date d = new Date();
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        // Produces day, short month name, 12-hour hour and minute, joined by hyphens. hh carries
        // no AM/PM marker, so a morning time and an afternoon time can format the same.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-hh-mm");
        sdf.setTimeZone(tz);//set time zone.
        return sdf.format(d);
    }

    public static boolean isCalibrationAvailable(Context context) {
        // return true when the device has the step adjustment sensor (type 65546)
        boolean isCalibrationAvailable = false;
        SensorManager sm = (SensorManager) context.getSystemService(
                Context.SENSOR_SERVICE);
        // Availability means only that the sensor is present; nothing is registered here.
        Sensor sensor = sm.getDefaultSensor(65546);
        if (sensor  != null) {
            isCalibrationAvailable = true;
        }
        return isCalibrationAvailable;
    }

    public static void updateCalibration(Context context, boolean needsCalibrationReset) {
        // if the device has the step adjustment sensor
        if (isCalibrationAvailable(context)) {
            // delete the calibration file if needsCalibrationReset is true
            if (needsCalibrationReset) {
                resetCalibration(context);
            }
            // Runs after the optional reset so the sensor receives the restored default factors;
            // sendCalibrationDataToSensor checks availability again itself.
            sendCalibrationDataToSensor(context);
        }
    }

    /**
     * delete the calibration file stored in internal storage
     * set the calibration preferences back to the default
     * reset the Calibration instance
     * @param context app context
     */
    public static void resetCalibration(Context context) {
        // getFileStreamPath resolves the name inside the app's private files directory; if the
        // file is absent, nothing is deleted.
        File file = context.getFileStreamPath("calibration.txt");
        if (file.exists()){
            file.delete();
        }

        // 100 is also the default read back in sendCalibrationDataToSensor, so a reset and a
        // missing preference produce the same packed value.
        setCalibrationPref(context, 100, 100);
        Calibration.getInstance().reset();
    }

    /**
     * This function updates the walk and run calibration preference
     * @param context app context
     * @param walkFactor the walk step adjustment factor
     * @param runFactor the run step adjustment factor
     */
    public static void setCalibrationPref(Context context, int walkFactor, int runFactor) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("calibration_walk_factor", walkFactor);
        editor.putInt("calibration_run_factor", runFactor);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following sendCalibrationDataToSensor already reads the new factors.
        editor.apply();
    }

    /**
     * this function sends the stored walk and run calibration factors
     * to the step adjustment sensor
     * @param context app context
     */
    public static void sendCalibrationDataToSensor(Context context) {
        if (isCalibrationAvailable(context)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int walkFactor = prefs.getInt("calibration_walk_factor", 100);
            int runFactor = prefs.getInt("calibration_run_factor", 100);

            int userStepAdjFactor = getUserStepAdjFactor(walkFactor, runFactor);

            // send data to the sensor
            SensorManager sm = (SensorManager) context.getSystemService(
                    Context.SENSOR_SERVICE);
            // The callbacks are empty because the listener serves only as the vehicle for the
            // registration that carries the packed factor.
            SensorEventListener listener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            // the factor is passed as the sampling period of the registration
            if (sm.registerListener(listener,
                    sm.getDefaultSensor(65546),
                    userStepAdjFactor)) {
                // A successful registration is undone at once, so no events are kept. If
                // registration fails, nothing is unregistered and no failure is reported.
                sm.unregisterListener(listener);
            }
        }
    }

    /**
     * Convert the walk and run calibration factors into an integer for sensor event value
     * @param walkFactor the walk step adjustment factor
     * @param runFactor the run step adjustment factor
     * @return integer value representing the walk and run calibration
     */
    public static int getUserStepAdjFactor(int walkFactor, int runFactor) {
        // The walk factor goes above the low 8 bits and the run factor into them; the two stay
        // separable only while runFactor fits in 0–255. The defaults 100 and 100 give 100 × 256 +
        // 100 = 25,700.
        int userStepAdjFactor = walkFactor << 8 | runFactor;
        return userStepAdjFactor;
    }


    /**
     * Clean up the files for debug build
     * @param context of the service
     */
    public static void cleanUpFiles(Context context) {
         // Outside debug builds the method does nothing.
         if (CommonUtils.isDebugBuild()) {
            PreferenceManager.getDefaultSharedPreferences(context);

             // Seven days in milliseconds is 604,800,000, which fits in an int, so the product
             // does not overflow before it is widened to long.
             long FILE_RETAIN_THRESHOLD = 7 * 24 * 60 * 60 * 1000;
            //Clean up the files that has not been modified in the last week
            long now = System.currentTimeMillis();
            File folder = context.getFilesDir();
            File[] files = folder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Only files in the app's files directory named debug_backup_<anything>.txt
                    // are candidates for removal.
                    return name.matches("debug_backup_.*\\.txt");
                }
            });
            for (File file: files) {
                long fileTime = file.lastModified();
                if ((now - fileTime) > FILE_RETAIN_THRESHOLD) {
                    // A failed deletion is only logged, and the loop goes on with the remaining
                    // files.
                    if (!file.delete()) {
                        Log.e(TAG, "Can't remove " + file.getAbsolutePath());
                    }
                }
            }
        }
    }

    public static boolean isRunningIconShown() {
        return mIsRunningIconShown;
    }

    public static void setRunningIconShown(boolean mIsRunningIconShown) {
        WorkoutSessionUtils.mIsRunningIconShown = mIsRunningIconShown;
    }

    public static boolean isMusicIconShown() {
        return mIsMusicIconShown;
    }

    public static void setMusicIconShown(boolean mIsMusicIconShown) {
        WorkoutSessionUtils.mIsMusicIconShown = mIsMusicIconShown;
    }

    /**
     * Clears both icon flags in one call.
     */
    public static void resetIconControls() {
        mIsRunningIconShown = false;
        mIsMusicIconShown = false;
    }
}
