/*
 * Decides whether the user's profile or options need uploading, stamps profile changes in the sync
 * database, and uploads through a bound web service. onHandleIntent compares the current weight,
 * height, gender and birth year and month, plus the email digest, unit system and UTC offset,
 * against values saved after the last successful upload, and stops if all of them match. A profile
 * change writes a new data mark to the "all"/"user_profile" SyncStatus and posts a data update
 * notification. When online, the profile is then uploaded, and the saved values are replaced only
 * if the upload succeeded, so an offline or failed run is retried on the next start.
 * commitPendingUpdates is a static path for the pending flag that uses the same getSyncStatus and
 * getCurrentTime helpers.
 */
package com.motorola.omni;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.motorola.blur.service.blur.IMMApiWebService;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.sync.SyncDb;
import com.motorola.omni.common.sync.SyncStatus;
import com.motorola.omni.debug.FeedbackManager;

/**
 * Service that uploads the user profile to the cloud when it has changed
 * since the last successful upload.
 */
public class UserProfileService extends IntentService {
    private static final String TAG = UserProfileService.class.getSimpleName();
    /**
     * Set by the watch's profile pages when they change the profile.
     */
    public static final String PREF_PENDING_UPDATE = "com.motorola.omni.UserProfileService.Pref.PENDING_UPDATE";

    public UserProfileService() {
        super(UserProfileService.class.getName());
    }

    public static void start(Context context) {
        // Each call queues one intent; IntentService handles queued intents one at a time on its
        // worker thread.
        Intent intent = new Intent(context, UserProfileService.class);
        context.startService(intent);
    }

    /**
     * Watch: gives a changed profile its sync mark and tells the phone. The mark is a time, so a
     * change waits while the clock is not valid yet (TimeChangeReceiver calls this again).
     */
    public static void commitPendingUpdates(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both conditions must hold; otherwise nothing changes and the flag stays set for a later
        // call.
        if (prefs.getBoolean(PREF_PENDING_UPDATE, false) && CommonUtils.isTimeValid()) {
            SyncDb db = SyncDb.getInstance(context);
            SyncStatus syncStatus = getSyncStatus(db);
            syncStatus.setDataMark(Long.toString(getCurrentTime()));
            // The flag is cleared and the phone is notified only after the mark is stored, so a
            // failed store leaves the update pending.
            if (db.storeSyncStatus(syncStatus)) {
                prefs.edit().putBoolean(PREF_PENDING_UPDATE, false).apply();
                Utils.postDataUpdateNotification(context, "user_profile");
            } else {
                Log.e(TAG, "failed to store sync status timestamp for user profile");
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // check if the profile or options actually changed from last time
        SettingsManager settingsManager = SettingsManager.getInstance();

        int weight = CommonUtils.getUserProfile(this, "weight");
        int height = CommonUtils.getUserProfile(this, "height");
        int gender = CommonUtils.getUserProfile(this, "gender");
        int year = CommonUtils.getUserProfile(this, "year_of_birth");
        int month = CommonUtils.getUserProfile(this, "month_of_birth");
        // Booleans become 1 or 0 so they can be compared with the stored ints, where -1 means no
        // value has been saved yet.
        int emailOptin = settingsManager.isEmailDigestOn(this) ? 1 : 0;
        int metricSystem = settingsManager.isMetricSystem(this) ? 1 : 0;
        // Taken at the current moment, so a change of UTC offset alone counts as an option change
        // and triggers an upload.
        long tzOffset = CommonUtils.getAbsoluteUtcOffset(null, System.currentTimeMillis());

        final String PREF_LAST_WEIGHT = "com.motorola.omni.UserProfileService.Pref.LAST_WEIGHT";
        final String PREF_LAST_HEIGHT = "com.motorola.omni.UserProfileService.Pref.LAST_HEIGHT";
        final String PREF_LAST_GENDER = "com.motorola.omni.UserProfileService.Pref.LAST_GENDER";
        final String PREF_LAST_YEAR = "com.motorola.omni.UserProfileService.Pref.LAST_YEAR";
        final String PREF_LAST_MONTH = "com.motorola.omni.UserProfileService.Pref.LAST_MONTH";
        final String PREF_LAST_EMAIL_OPTIN = "com.motorola.omni.UserProfileService.Pref.LAST_EMAIL_OPTIN";
        final String PREF_LAST_METRIC_SYSTEM =
                "com.motorola.omni.UserProfileService.Pref.LAST_METRIC_SYSTEM";
        final String PREF_LAST_TZ_OFFSET = "com.motorola.omni.UserProfileService.Pref.LAST_TZ_OFFSET";

        SharedPreferences omniPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // With -1 as the default, on a first run any current value other than -1 counts as
        // changed.
        int lastWeight = omniPrefs.getInt(PREF_LAST_WEIGHT, -1);
        int lastHeight = omniPrefs.getInt(PREF_LAST_HEIGHT, -1);
        int lastGender = omniPrefs.getInt(PREF_LAST_GENDER, -1);
        int lastYear = omniPrefs.getInt(PREF_LAST_YEAR, -1);
        int lastMonth = omniPrefs.getInt(PREF_LAST_MONTH, -1);
        int lastEmailOptin = omniPrefs.getInt(PREF_LAST_EMAIL_OPTIN, -1);
        int lastMetricSystem = omniPrefs.getInt(PREF_LAST_METRIC_SYSTEM, -1);
        long lastTzOffset = omniPrefs.getLong(PREF_LAST_TZ_OFFSET, -1);

        boolean profileDataUnchanged = false;
        boolean optionsUnchanged = false;

        if (lastWeight == weight &&
                lastHeight == height &&
                lastGender == gender &&
                lastYear == year &&
                lastMonth == month) {
            profileDataUnchanged = true;
        }

        if (emailOptin == lastEmailOptin &&
                metricSystem == lastMetricSystem &&
                tzOffset == lastTzOffset) {
            optionsUnchanged = true;
        }

        if (profileDataUnchanged && optionsUnchanged) {
            // no need to upload
            return;
        }

        // Only profile fields get a new data mark; a change to options alone goes straight to the
        // upload.
        if (!profileDataUnchanged) {
            // create new omni sync status timestamp and store in DB
            SyncDb db = SyncDb.getInstance(this);
            SyncStatus syncStatus = getSyncStatus(db);
            syncStatus.setDataMark(Long.toString(getCurrentTime()));
            boolean status = db.storeSyncStatus(syncStatus);
            // A failed store is only logged; the notification is still posted and the upload still
            // runs.
            if (!status) {
                Log.e(TAG, "failed to store sync status timestamp for user profile");
            }

            Utils.postDataUpdateNotification(this, "user_profile");
        }

        boolean syncSucceeded = false;

        // When offline nothing is uploaded and the saved values stay old, so the next start
        // compares against them and tries again.
        if (Utils.isOnline(this)) {
            // Upload profile to cloud service
            WebServiceHelper wsHelper = new WebServiceHelper(this, WebServiceHelper.ConnectMode.SYNC);
            try {
                boolean bound = wsHelper.connectSync();
                // If the bind fails, syncSucceeded stays false and the saved values are left
                // unchanged.
                if (bound) {
                    IMMApiWebService ws = wsHelper.getWebService();

                    // check and update weight/height etc.
                    syncSucceeded = CloudUtils.uploadUserProfile(this, ws);

                    wsHelper.disconnect();
                } else {
                    Log.e(TAG, "failed to bind to web service");
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            // Runs whenever the device is online, whether or not the bind or the upload succeeded.
            FeedbackManager.getInstance(this).handleUploadUserProfile();
        }

        // Saving only after a successful upload keeps the comparison pointing at the last state
        // the cloud received.
        if (syncSucceeded) {
            omniPrefs.edit()
                    .putInt(PREF_LAST_WEIGHT, weight)
                    .putInt(PREF_LAST_HEIGHT, height)
                    .putInt(PREF_LAST_GENDER, gender)
                    .putInt(PREF_LAST_YEAR, year)
                    .putInt(PREF_LAST_MONTH, month)
                    .putInt(PREF_LAST_EMAIL_OPTIN, emailOptin)
                    .putInt(PREF_LAST_METRIC_SYSTEM, metricSystem)
                    .putLong(PREF_LAST_TZ_OFFSET, tzOffset)
                    .apply();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private static SyncStatus getSyncStatus(SyncDb db) {
        // An existing row is reused so that setting its mark updates it; otherwise a new row is
        // built with source "all" and type "user_profile".
        SyncStatus syncStatus = db.getSyncStatus("all",
                "user_profile");
        if (syncStatus == null) {
            // create a new SyncStatus
            syncStatus = new SyncStatus();
            syncStatus.setSource("all");
            syncStatus.setDataType("user_profile");
        }
        return syncStatus;
    }

    // Returns the later of now and one day after the new epoch timestamp
    private static long getCurrentTime() {
        long timeNow = System.currentTimeMillis();
        // For example, with a new epoch timestamp T and now at T plus 1000 ms, the result is T
        // plus 86400000; with now at T plus two days, the result is now.
        long timestamp = CommonUtils.getNewEpochTimestamp() + 86400000L;
        return Math.max(timeNow, timestamp);
    }
}
