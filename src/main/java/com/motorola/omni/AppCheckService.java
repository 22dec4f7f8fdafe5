/*
 * IntentService that works out whether the Play Store and the companion phone app are available
 * and stores the results in default shared preferences. It also enables or disables the workout
 * activities and asks PhoneSyncService about the phone app. Static helpers queue each request as
 * an action intent, and onHandleIntent handles them one at a time on a worker thread. After each
 * action it compares the availability values from Utils before and after, and sends a local
 * CONFIG_UPDATED broadcast when either has changed.
 */
package com.motorola.omni;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * A service intent to do checks on features enabled/disabled by app
 */
public class AppCheckService extends IntentService {
    private static final String TAG = AppCheckService.class.getSimpleName();
    /**
     * Content URI of the wearable settings provider that reports Play Store availability.
     */
    private static final Uri PLAY_STORE_AVAILABILITY_URI =
            new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority("com.google.android.wearable.settings")
                    .path("play_store_availability")
                    .build();

    public AppCheckService() {
        super(TAG);
    }

    public static void checkForAppStore(Context context) {
        Intent intent = new Intent(context, AppCheckService.class);
        intent.setAction("com.motorola.omni.action.checkplaystore");
        context.startService(intent);
    }

    public static void checkForPhoneApp(Context context) {
        Intent intent = new Intent(context, AppCheckService.class);
        intent.setAction("com.motorola.omni.action.checkphoneapp");
        context.startService(intent);
    }

    public static void updatePhoneAvailability(Context context, boolean available) {
        Intent intent = new Intent(context, AppCheckService.class);
        intent.setAction("com.motorola.omni.action.phoneAppAvailability");
        intent.putExtra("phone_app_availability", available);
        context.startService(intent);
    }

    public static void configureFeatures(Context context) {
        Intent intent = new Intent(context, AppCheckService.class);
        intent.setAction("com.motorola.omni.action.configureFeatures");
        context.startService(intent);
    }

    public static void handleAppUpgraded(Context context) {
        Intent intent = new Intent(context, AppCheckService.class);
        intent.setAction("com.motorola.omni.action.appUpgraded");
        context.startService(intent);
    }

    /**
     * Only a system-installed copy queries the provider. It returns column 1 of the first row
     * whose column 0 is "play_store_availability", or 0 if there is no cursor or no matching row.
     * A copy that is not a system install always gets 1.
     */
    private static int getAppStoreAvailability(Context context) {
        if (isPackagePreinstalled(context, context.getPackageName())) {
            final Cursor cursor = context.getContentResolver().query(
                    PLAY_STORE_AVAILABILITY_URI, null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        if ("play_store_availability".equals(cursor.getString(0))) {
                            return cursor.getInt(1);
                        }
                    }
                } finally {
                    // Runs on the early return as well, so the cursor is closed on every path.
                    cursor.close();
                }
            }
        } else {
            // we are not preinstalled in an omni capable device so allow us to be installed from
            // play store
            return 1;
        }
        return 0;
    }


    public static boolean isPackagePreinstalled(Context context, String packageName) {
        final PackageManager pm = context.getPackageManager();
        try {
            final PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            // True only when the package has FLAG_SYSTEM set; a lookup failure, such as a missing
            // package, is logged and gives false.
            return (packageInfo != null && packageInfo.applicationInfo != null &&
                    (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        } catch (Exception e) {
            Log.e(TAG, "could not find package " + packageName);
            return false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Values are captured before the action so the check at the end can tell whether this
        // request changed anything.
        int playstoreAvailable = Utils.isAppStoreAvailable(this);
        boolean companionAvailable = Utils.isPhoneAppAvailable(this);

        final String action = intent.getAction();
        switch (action) {
            case "com.motorola.omni.action.checkplaystore":
                updateAppStoreAvailability(getApplicationContext());
                break;

            case "com.motorola.omni.action.checkphoneapp":
                isPhoneAppAvailable(getApplicationContext());
                break;

            case "com.motorola.omni.action.phoneAppAvailability":
                boolean phoneAvailable = intent.getBooleanExtra(
                        "phone_app_availability", false);
                updatePreferences(getApplicationContext(),
                        "phone_app_available", phoneAvailable);
                break;

            case "com.motorola.omni.action.configureFeatures":
                configureAppFeatures();
                break;

            // After an upgrade this refreshes both stored availability values, reapplies the
            // feature state and posts a data update notification for "device_id_map".
            case "com.motorola.omni.action.appUpgraded":
                isPhoneAppAvailable(getApplicationContext());
                configureAppFeatures();
                Utils.postDataUpdateNotification(this, "device_id_map");
                break;
        }

        // Actions that match no case still reach this check, but the values it compares should not
        // change for them.
        if (Utils.isAppStoreAvailable(this) != playstoreAvailable
                || Utils.isPhoneAppAvailable(this) != companionAvailable) {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                    new Intent("com.motorola.omni.AppCheckService.CONFIG_UPDATED"));
        }
    }

    private void configureAppFeatures() {
        // These names are relative to the app package; all three are switched on or off together.
        String[] fitnessFilter = {
                ".fitness.ui.WorkoutSetupActivity",
                ".fitness.ui.WorkoutActivity",
                ".fitness.ui.WorkoutNotifyActivity"
        };
        // Enabled only when Utils.is360Gen2 reports true; otherwise they are disabled.
        if (Utils.is360Gen2(getApplicationContext())) {
            Utils.enableFeatures(this, fitnessFilter);
        } else {
            Utils.disableFeatures(this, fitnessFilter);
        }
    }

    private void updateAppStoreAvailability(Context context) {
        checkAppStoreAvailability(context);
        configureAppFeatures();
    }

    private int checkAppStoreAvailability(Context context) {
        int playStoreAvailability = AppCheckService.getAppStoreAvailability(context);
        updatePreferences(context, "playstore_available", playStoreAvailability);
        return playStoreAvailability;
    }

    private void isPhoneAppAvailable(Context context) {
        // Trace for a copy that is not a system install: "phone_app_available" is stored as true,
        // getAppStoreAvailability returns 1, and PhoneSyncService is then always asked to handle
        // the phone-app-available action.
        if (!isPackagePreinstalled(context, context.getPackageName())) {
            // if we aren't preinstalled we must be installable
            updatePreferences(getApplicationContext(), "phone_app_available", true);
        }

        // Refreshes the stored "playstore_available" value even when PhoneSyncService is not
        // started.
        int playStoreAvailability = checkAppStoreAvailability(context);
        if (playStoreAvailability == 1) {
            Intent intent = new Intent(context, PhoneSyncService.class);
            intent.setAction("com.motorola.omni.PhoneSyncService.Action.PhoneAppAvailable");
            context.startService(intent);
        }
    }

    private void updatePreferences(Context context, final String Key, boolean availability) {
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, which is acceptable on the IntentService worker thread and
        // makes the value stored before the availability check at the end of onHandleIntent.
        _prefs.edit().putBoolean(Key, availability).commit();
    }

    private void updatePreferences(Context context, final String Key, int value) {
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stores the raw availability code from the provider, or 1 or 0 from the fallbacks.
        _prefs.edit().putInt(Key, value).commit();
    }

}
