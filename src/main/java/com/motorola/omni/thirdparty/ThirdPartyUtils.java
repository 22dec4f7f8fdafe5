/*
 * Keeps per-account state for three upload services (UA, Strava, Fitbit), sign-in state and
 * notification flags in the app's default SharedPreferences, under fixed string keys. Each
 * service's pending-workout set holds workout ids as decimal strings and has its own static
 * read/write lock, so concurrent add, remove and reset cycles cannot interleave. Adding ids also
 * calls Utils.enableJobScheduler(context, true), and onNetworkConnected later reads each service's
 * credential flag and pending-set emptiness to start only the uploads that have work. Scalar
 * values are written with apply, while pending-set changes and account resets use commit.
 */
package com.motorola.omni.thirdparty;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.motorola.omni.Utils;
import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.thirdparty.fitbit.FitbitUploadService;
import com.motorola.omni.thirdparty.strava.StravaUploadService;
import com.motorola.omni.thirdparty.ua.UAUploadService;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ThirdPartyUtils {
    /**
     * Readers of the UA pending set share the read lock; add and remove take the write lock so
     * that a copy, modify and store cycle is never interleaved with another. The locks are static,
     * so they coordinate threads within one process only.
     */
    private static final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private static final Lock uaReadLock = rwl.readLock();
    private static final Lock uaWriteLock = rwl.writeLock();

    /**
     * Same scheme for the strava_* keys; a separate lock means a Strava update never waits on a UA
     * or Fitbit one.
     */
    private static final ReentrantReadWriteLock rwlStrava = new ReentrantReadWriteLock();
    private static final Lock stravaReadLock = rwlStrava.readLock();
    private static final Lock stravaWriteLock = rwlStrava.writeLock();

    /**
     * Same scheme for the fitbit_* keys.
     */
    private static final ReentrantReadWriteLock rwlFitbit = new ReentrantReadWriteLock();
    private static final Lock fitbitReadLock = rwlFitbit.readLock();
    private static final Lock fitbitWriteLock = rwlFitbit.writeLock();

    //************************ UA Accounts Preferences Utils ************************//

    public static String getUaConnectedAccount(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Null means no account has been stored. onNetworkConnected uses a non-null value here as
        // the UA upload gate.
        return sharedPref.getString("ua_connected_account", null);
    }

    public static void setUaConnectedAccount(Context context, String account) {
        // A null account is ignored rather than clearing the key, so passing null keeps the
        // previous account.
        if (account != null) {
            SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            sharedPrefEdit.putString("ua_connected_account", account);
            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // so readers in this process see the new value immediately.
            sharedPrefEdit.apply();
        }
    }

    public static long getUaConnectedTime(Context context) {
        // -1 is the default when no connect time was ever stored, kept apart from real time
        // values.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("ua_connected_time", -1L);
    }

    public static void setUaConnectedTime(Context context, long connectedTime) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEdit.putLong("ua_connected_time", connectedTime);
        sharedPrefEdit.apply();
    }

    public static boolean isUaAuthenticated(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return  sharedPref.getBoolean("ua_authenticated", false);
    }

    public static void setUaAuthenticated(Context context, boolean authenticated) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEdit.putBoolean("ua_authenticated", authenticated);
        sharedPrefEdit.apply();
    }

    public static void setUaLatestUploadedWorkout(Context context, long workoutId) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEdit.putLong("ua_latest_uploaded_workout_id", workoutId);
        sharedPrefEdit.apply();
    }

    public static long getUaLatestUploadTime(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 when no upload time has been stored yet.
        return sharedPref.getLong("ua_latest_upload_time", 0L);
    }

    public static void setUaLatestUploadTime(Context context, long uploadTime) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEdit.putLong("ua_latest_upload_time", uploadTime);
        sharedPrefEdit.apply();
    }

    public static boolean isUaReconnectReqd(Context context) {
        return  PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ua_reconnect_reqd", false);
    }

    public static void setUaReconnectReqd(Context context, boolean reqd) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEdit.putBoolean("ua_reconnect_reqd", reqd);
        sharedPrefEdit.apply();
    }

    public static String[] getUaPendingList(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The read lock lets several readers run together but keeps them out while an add or
        // remove is storing a new set.
        uaReadLock.lock();

        try {
            Set<String> result = sharedPref.getStringSet("ua_pending_workout_list", new HashSet<String>());
            // toArray copies the elements into a new array, so callers cannot alter the stored set
            // through the result. A missing key yields an empty array through the HashSet default.
            return result.toArray(new String[result.size()]);
        } catch (ClassCastException | NullPointerException e) {
            Log.e("ThirdPartyUtil", "Error retrieving UA pending list!!!");
        } finally {
            uaReadLock.unlock();
        }
        // Reached only after a ClassCastException or NullPointerException was caught and logged,
        // so callers must handle null as well as an empty array.
        return null;
    }

    public static boolean isUaPendingListEmpty(Context context) {
        boolean result = true;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            // A missing key reads as the empty default set. If the key holds a non-set value,
            // result keeps its initial true, so the pending set is treated as having nothing to
            // upload.
            result = sharedPref.getStringSet("ua_pending_workout_list", new HashSet<String>()).isEmpty();
        } catch (ClassCastException e) {
            Log.e("ThirdPartyUtil", "Error retrieving UA pending list status!!!");
        }
        return result;
    }

    /**
     * Adds each id as its decimal string. Example: stored {"7"} and input [12, 12, 7] give {"7",
     * "12"}; the second 12 and the 7 are already present, so only one element is new.
     */
    public static void addUaPendingList(Context context, ArrayList<Long> workoutIds) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        uaWriteLock.lock();

        try {
            Set<String> pendingList = new HashSet<>();
            // Copy, since the set returned by the preferences must not be modified
            pendingList = new HashSet<>(sharedPref.getStringSet("ua_pending_workout_list", pendingList));

            boolean needCommit = false;

            for (long id : workoutIds) {
                // add returns false for an id already present, so needCommit becomes true only
                // when at least one new id appears. putStringSet runs again for each new id, but
                // it always passes the same set object, so the editor ends up holding the final
                // contents.
                if (pendingList.add(String.valueOf(id))) {
                    sharedPrefEdit.putStringSet("ua_pending_workout_list", pendingList);
                    needCommit = true;
                }
            }

            if (needCommit) {
                // commit writes synchronously while the write lock is still held, so the next
                // reader that takes the lock sees the stored set.
                sharedPrefEdit.commit();
            }
            // Runs even when no id was new; NetworkConnectedJobService turns the scheduler off
            // again after its run.
            Utils.enableJobScheduler(context, true);
        } catch (ClassCastException e) {
            Log.e("ThirdPartyUtil", "Error adding to UA pending list!!!");
        } finally {
            uaWriteLock.unlock();
        }
    }

    /**
     * Matches by String.valueOf(id), the same form the add method stores. A null Long becomes the
     * text "null", which no stored id equals.
     */
    public static void removeFromUaPendingList(Context context, Long id) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        uaWriteLock.lock();

        try {
            Set<String> pendingList = new HashSet<>();
            // Copy, since the set returned by the preferences must not be modified
            pendingList = new HashSet<>(sharedPref.getStringSet("ua_pending_workout_list", pendingList));

            // Preferences are written only if the id was present. Example: removing 12 from {"7",
            // "12"} commits {"7"}; removing 5 commits nothing.
            if (pendingList.remove(String.valueOf(id))) {
                sharedPrefEdit.putStringSet("ua_pending_workout_list", pendingList);
                sharedPrefEdit.commit();
            }
        } catch (ClassCastException e) {
            Log.e("ThirdPartyUtil", "Error retreiving  from UA pending list!!!");
        } finally {
            uaWriteLock.unlock();
        }
    }


    //************************ Strava Accounts Preferences Utils ************************//

    public static String getStravaConnectedAccount(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("strava_connected_account", null);
    }

    public static void setStravaConnectedAccount(Context context, String account) {
        // As with UA, a null account leaves any stored value unchanged.
        if (account != null) {
            SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            sharedPrefEdit.putString("strava_connected_account", account);
            sharedPrefEdit.apply();
        }
    }

    public static long getStravaConnectedTime(Context context) {
        // -1 when no Strava connect time was stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("strava_connected_time", -1L);
    }

    public static void setStravaConnectedTime(Context context, long connectedTime) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEdit.putLong("strava_connected_time", connectedTime);
        sharedPrefEdit.apply();
    }


    /**
     * For Strava, onNetworkConnected gates uploads on this flag, whereas UA is gated on the
     * connected account instead.
     */
    public static boolean isStravaAuthenticated(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return  sharedPref.getBoolean("strava_authenticated", false);
    }

    public static void setStravaAuthenticated(Context context, boolean authenticated) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEdit.putBoolean("strava_authenticated", authenticated);
        sharedPrefEdit.apply();
    }

    public static long getStravaLatestUploadTime(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getLong("strava_latest_upload_time", 0L);
    }

    public static void setStravaLatestUploadTime(Context context, long uploadTime) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEdit.putLong("strava_latest_upload_time", uploadTime);
        sharedPrefEdit.apply();
    }

    /**
     * For each service, an upload starts only when its credential check passes and its pending set
     * is non-empty; the three checks are independent. Example: Strava authenticated but with an
     * empty pending set starts no Strava upload, while UA can still start. UA receives the context
     * as given, while Strava and Fitbit receive the application context.
     */
    public static void onNetworkConnected(Context context) {
        if(getUaConnectedAccount(context) != null && !isUaPendingListEmpty(context)) {
            UAUploadService.uploadWorkoutToUA(context);
        }
        if(isStravaAuthenticated(context) && !isStravaPendingListEmpty(context)) {
            StravaUploadService.uploadWorkoutToStrava(context.getApplicationContext());
        }
        if(isFitbitAuthenticated(context) && !isFitbitPendingWorkoutListEmpty(context)) {
            FitbitUploadService.uploadWorkoutToFitbit(context.getApplicationContext());
        }
    }

    /**
     * Returns the preferences' own set object, or null when the key is absent. The lock covers
     * only the fetch, so callers must copy the set before changing it, as the add and remove
     * methods do.
     */
    public static Set<String> getStravaPendingWorkoutList(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        stravaReadLock.lock();
        try {
            return sharedPref.getStringSet("strava_pending_workouts_list", null);
        } catch (Exception e) {
            Log.e("ThirdPartyUtil", "Error retriveing Strava pending list!!!");
        } finally {
            stravaReadLock.unlock();
        }
        return null;
    }

    public static void addStravaPendingWorkoutsList(Context context, ArrayList<Long> list) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();
        stravaWriteLock.lock();

        try {
            // The stored set is copied into a TreeSet so it is never changed in place. The TreeSet
            // keeps ids in string order, so "10" sorts before "9".
            Set<String> waitingList = new TreeSet<>(sharedPref.getStringSet("strava_pending_workouts_list", new TreeSet<String>()));
            for (long id : list) {
                waitingList.add(String.valueOf(id));
            }
            // Unlike the UA and Fitbit add methods, this commits even when every id was already
            // present.
            sharedPrefEdit.putStringSet("strava_pending_workouts_list", waitingList).commit();

            Utils.enableJobScheduler(context, true);
        } catch (Exception e) {
            Log.e("ThirdPartyUtil", "addStravaPendingWorkoutsList Exception " +e.getMessage());
            e.printStackTrace();
        } finally {
            stravaWriteLock.unlock();
        }
    }

    public static boolean isStravaPendingListEmpty(Context context) {
        boolean result = true;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            // A missing key reads as the empty default. Any exception leaves result true, so the
            // set counts as empty.
            result = sharedPref.getStringSet("strava_pending_workouts_list", new HashSet<String>()).isEmpty();
        } catch (Exception e) {
            Log.e("ThirdPartyUtil", "!!!Exception retrieving Strava pending list status!!!" +e.getMessage());
        }
        return result;
    }

    /**
     * The id arrives already as a string and is removed by equality with the stored strings.
     */
    public static void removeFromStravaPendingWorkoutsList(Context context, String id) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();
        stravaWriteLock.lock();

        try {
            Set<String> waitingList = new TreeSet<>(sharedPref.getStringSet("strava_pending_workouts_list", new TreeSet<String>()));
            waitingList.remove(id);
            // Commits even when the id was absent, which rewrites an unchanged set.
            sharedPrefEdit.putStringSet("strava_pending_workouts_list", waitingList).commit();

        } catch (Exception e) {
            Log.e("ThirdPartyUtil", "removeFromStravaPendingWorkoutsList Exception " +e.getMessage());
            e.printStackTrace();
        } finally {
            stravaWriteLock.unlock();
        }
    }

    /**
     * Removes five strava_* keys in one editor and commits them together. Holding the write lock
     * keeps a concurrent add from storing a pending set in the middle of the reset.
     * strava_reconnect_reqd is not among the removed keys.
     */
    public static void resetStravaAccount(Context context) {
        stravaWriteLock.lock();
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();
            sharedPrefEdit.remove("strava_authenticated");
            sharedPrefEdit.remove("strava_pending_workouts_list");
            sharedPrefEdit.remove("strava_connected_time");
            sharedPrefEdit.remove("strava_connected_account");
            sharedPrefEdit.remove("strava_latest_upload_time");
            sharedPrefEdit.commit();
        } catch (Exception e) {
            Log.e("ThirdPartyUtil", "resetStravaAccount Exception " +e.getMessage());
            e.printStackTrace();
        } finally {
            stravaWriteLock.unlock();
        }
    }

    public static boolean isStravaReconnectReqd(Context context) {
        // Defaults to false when the flag was never set.
        return  PreferenceManager.getDefaultSharedPreferences(context).getBoolean("strava_reconnect_reqd", false);
    }

    public static void setStravaReconnectReqd(Context context, boolean reqd) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEdit.putBoolean("strava_reconnect_reqd", reqd);
        sharedPrefEdit.apply();
    }

    /**
     * Makes the random state that a sign-in request sends, and keeps it under key so that the
     * redirect coming back can be checked against it.
     */
    public static String newAuthState(Context context, String key) {
        // BigInteger(130, SecureRandom) takes 130 random bits. In radix 32 each digit carries 5
        // bits, so the string has at most 26 digits, or fewer when the leading bits are zero.
        // Storing under key replaces any earlier state, so only the newest request can validate.
        String state = new BigInteger(130, new SecureRandom()).toString(32);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, state).apply();
        return state;
    }

    /**
     * True only for the state of this app's last sign-in request under key, so a redirect that
     * carries another request's code is refused.
     */
    public static boolean isAuthStateValid(Context context, String key, String state) {
        String sent = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        // When nothing is stored under key, the result is false even if state is null. Calling
        // equals on the stored value means a null state gives false without an exception. The
        // state is not cleared here, so the same value keeps validating until newAuthState
        // replaces it.
        return sent != null && sent.equals(state);
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no default network exists, and the next line
        // handles that case.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static boolean isUserSignedInNotificationShownAlready(Context context) {
        // Stored under the key user_signed_in; false until setUserSignedNotificationShown writes
        // true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_signed_in", false);
    }

    public static void setUserSignedNotificationShown(Context context, boolean signed) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEdit.putBoolean("user_signed_in", signed);
        sharedPrefEdit.apply();
    }

    public static long getNotificationTriggerTime(Context context) {
        // 0 when no trigger time has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("notification_trigger_time", 0);
    }

    public static void setNotificationTriggerTime(Context context, long time) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEdit.putLong("notification_trigger_time", time);
        sharedPrefEdit.apply();
    }

    public static boolean isNotificationTriggerSet(Context context) {
        // Defaults to false when the flag was never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification_trigger_set", false);
    }

    /**
     * The boolean parameter, whatever its name, is what is stored under notification_trigger_set.
     */
    public static void setNotificationTrigger(Context context, boolean signed) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEdit.putBoolean("notification_trigger_set", signed);
        sharedPrefEdit.apply();
    }

    //************************ FitBit Accounts Preferences Utils ************************//
    public static String getFitbitConnectedAccount(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("fitbit_connected_account", null);
    }

    public static void setFitbitConnectedAccount(Context context, String account) {
        // A null account is ignored, as in the UA and Strava setters.
        if (account != null) {
            SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            sharedPrefEdit.putString("fitbit_connected_account", account);
            sharedPrefEdit.apply();
        }
    }

    public static long getFitbitConnectedTime(Context context) {
        // -1 when no Fitbit connect time was stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("fitbit_connected_time", -1L);
    }

    public static void setFitbitConnectedTime(Context context, long connectedTime) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEdit.putLong("fitbit_connected_time", connectedTime);
        sharedPrefEdit.apply();
    }

    /**
     * onNetworkConnected gates Fitbit uploads on this flag together with a non-empty pending set.
     */
    public static boolean isFitbitAuthenticated(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return  sharedPref.getBoolean("fitbit_authenticated", false);
    }

    public static void setFitbitAuthenticated(Context context, boolean authenticated) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEdit.putBoolean("fitbit_authenticated", authenticated);
        sharedPrefEdit.apply();
    }

    public static void setFitbitLatestUploadedWorkout(Context context, long workoutId) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEdit.putLong("fitbit_latest_uploaded_workout_id", workoutId);
        sharedPrefEdit.apply();
    }

    public static long getFitbitLatestUploadTime(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 when no Fitbit upload time has been stored yet.
        return sharedPref.getLong("fitbit_latest_upload_time", 0L);
    }

    public static void setFitbitLatestUploadTime(Context context, long uploadTime) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEdit.putLong("fitbit_latest_upload_time", uploadTime);
        sharedPrefEdit.apply();
    }

    public static boolean isFitbitReconnectReqd(Context context) {
        return  PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fitbit_reconnect_reqd", false);
    }

    public static void setFitbitReconnectReqd(Context context, boolean reqd) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEdit.putBoolean("fitbit_reconnect_reqd", reqd);
        sharedPrefEdit.apply();
    }
    public static Set<String> getFitbitPendingWorkoutList(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        fitbitReadLock.lock();
        try {
            // As with the Strava getter, this is the preferences' own set, or null when the key is
            // absent; callers must copy it before any change.
            return sharedPref.getStringSet("fitbit_pending_workouts_list", null);
        } catch (Exception e) {
            Log.e("ThirdPartyUtil", "Error retriveing Strava pending list!!!");
        } finally {
            fitbitReadLock.unlock();
        }
        return null;
    }

    public static boolean isFitbitPendingWorkoutListEmpty(Context context) {
        boolean result = true;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the UA and Strava emptiness checks, this one holds the read lock, so it waits
        // while an add or remove is storing a set.
        fitbitReadLock.lock();

        try {
            // A missing key reads as empty. If the key holds a non-set value, result keeps its
            // initial true.
            result = sharedPref.getStringSet("fitbit_pending_workouts_list", new HashSet<String>()).isEmpty();
        } catch (ClassCastException e) {
            Log.e("ThirdPartyUtil", "Error retrieving UA pending list status!!!");
        } finally {
            fitbitReadLock.unlock();
        }
        return result;
    }

    /**
     * Same flow as the UA add: ids stored as decimal strings in a HashSet copy, committed only
     * when at least one is new, and the job scheduler enabled either way.
     */
    public static void addFitbitPendingWorkoutList(Context context, ArrayList<Long> workoutIds) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        fitbitWriteLock.lock();

        try {
            Set<String> pendingList = new HashSet<>();
            // Copy, since the set returned by the preferences must not be modified
            pendingList = new HashSet<>(sharedPref.getStringSet("fitbit_pending_workouts_list", pendingList));

            boolean needCommit = false;

            for (long id : workoutIds) {
                // Duplicate ids, in the input or already stored, make add return false, so they
                // add nothing and trigger no commit.
                if (pendingList.add(String.valueOf(id))) {
                    sharedPrefEdit.putStringSet("fitbit_pending_workouts_list", pendingList);
                    needCommit = true;
                }
            }

            if (needCommit) {
                sharedPrefEdit.commit();
            }
            Utils.enableJobScheduler(context, true);
        } catch (ClassCastException e) {
            Log.e("ThirdPartyUtil", "Error adding to UA pending list!!!");
        } finally {
            fitbitWriteLock.unlock();
        }
    }

    /**
     * Removes String.valueOf(id) from a copy of the set and commits only if the id was present.
     */
    public static void removeFromFitbitPendingWorkoutList(Context context, Long id) {
        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        fitbitWriteLock.lock();

        try {
            Set<String> pendingList = new HashSet<>();
            // Copy, since the set returned by the preferences must not be modified
            pendingList = new HashSet<>(sharedPref.getStringSet("fitbit_pending_workouts_list", pendingList));

            if (pendingList.remove(String.valueOf(id))) {
                sharedPrefEdit.putStringSet("fitbit_pending_workouts_list", pendingList);
                sharedPrefEdit.commit();
            }
        } catch (ClassCastException e) {
            Log.e("ThirdPartyUtil", "Error retreiving  from UA pending list!!!");
        } finally {
            fitbitWriteLock.unlock();
        }
    }

    /**
     * Clears five fitbit_* keys in one commit under the write lock; fitbit_reconnect_reqd and
     * fitbit_latest_uploaded_workout_id are not removed.
     */
    public static void resetFitbitAccount(Context context) {
        fitbitWriteLock.lock();
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();
            sharedPrefEdit.remove("fitbit_authenticated");
            sharedPrefEdit.remove("fitbit_pending_workouts_list");
            sharedPrefEdit.remove("fitbit_connected_time");
            sharedPrefEdit.remove("fitbit_connected_account");
            sharedPrefEdit.remove("fitbit_latest_upload_time");
            sharedPrefEdit.commit();
        } catch (Exception e) {
            Log.e("ThirdPartyUtil", "resetStravaAccount Exception " +e.getMessage());
            e.printStackTrace();
        } finally {
            fitbitWriteLock.unlock();
        }
    }

    /**
     * Packs the service name, a status code and the upload count into a Bundle under the keys
     * name, status and upload_count, then hands it to the private overload.
     */
    public static void checkin(Context context, String name, int status, int uploadCount) {
        Bundle checkinData = new Bundle();
        checkinData.putString("name", name);
        checkinData.putInt("status", status);
        checkinData.putInt("upload_count", uploadCount);
        checkin(context, checkinData);
    }

    private static void checkin(Context context, Bundle checkinData) {
        // Passes the application context, not the caller's context, to CheckinManager.getInstance.
        CheckinManager.getInstance(context.getApplicationContext()).logThirdPartyStatus(checkinData);
    }
}
