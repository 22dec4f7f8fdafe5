/*
 * Checks and requests the runtime permissions needed at launch, choosing the phone or watch list
 * from the activity's DeviceTypeInfo (phone when the activity does not implement it).
 * hasPermissions refreshes a static list of denied permissions, which requestPermissions,
 * redirectToSettings and requestPermissionsIfNeeded then read, so each of them calls it first.
 * Dialogs are shown by handing an argument Bundle to the activity, which must implement
 * PermissionFragmentListener. A SharedPreferences flag per device type decides whether the
 * rationale dialog appears before the system request.
 */
package com.motorola.omni.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public class CommonPermissionsUtils {
    private static final String TAG = CommonPermissionsUtils.class.getSimpleName();

    /**
     * Shared static state, cleared and refilled by each hasPermissions call on API 23 and above;
     * on older versions hasPermissions leaves it unchanged.
     */
    private static ArrayList<String> mDeniedPermissions = new ArrayList<>();

    public static final String[] PHONE_MUST_HAVE_PERMISSIONS = new String[]{
            Manifest.permission.GET_ACCOUNTS
    };

    public static final String[] PHONE_LAUNCH_PERMISSIONS = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.GET_ACCOUNTS
    };

    public static final String[] WATCH_LAUNCH_PERMISSIONS = new String[]{
            Manifest.permission.BODY_SENSORS
    };

    // Requests the missing launch permissions; returns true if a request was made
    public static boolean requestPermissions(Activity activity) {
        boolean bRet = false;

        if (!CommonPermissionsUtils.hasPermissions(activity)) {
            bRet = true;
            // Copies the denied list that the hasPermissions call just above filled in; the
            // activity's result callback receives request code 0.
            String[] permissions = new String[mDeniedPermissions.size()];
            permissions = mDeniedPermissions.toArray(permissions);
            ActivityCompat.requestPermissions(
                    activity, permissions, 0);
        }
        return bRet;
    }

    // Shows the permission dialog pointing the user to the settings page for missing permissions
    public static boolean redirectToSettings(Activity activity, int reqTextId) {
        boolean bRet = false;

        if (!CommonPermissionsUtils.hasPermissions(activity)) {
            bRet = true;
            String[] permissions = new String[mDeniedPermissions.size()];
            permissions = mDeniedPermissions.toArray(permissions);
            // 1 = phone, 0 = watch
            int deviceType = 1;
            if (activity instanceof DeviceTypeInfo) {
                deviceType = ((DeviceTypeInfo) activity).getDeviceType();
            }
            // Dialog arguments: the denied permissions, the device type, reqTextId passed through
            // unchanged, and two flags set to true for finishing the parent activity and offering
            // a cancel option.
            Bundle args = new Bundle();
            args.putStringArray("REQ_PERM", permissions);
            args.putInt("DEVICE_TYPE", deviceType);
            args.putInt("REQ_TEXT_ID", reqTextId);
            args.putBoolean("FINISH_PARENT_ACTIVITY", true);
            args.putBoolean("SHOW_CANCEL_OPTION", true);
            CommonPermissionsUtils.showPermissionDialog(activity, args);
        }
        return bRet;
    }

    // Request Permissions for both "PHONE" and "WATCH" type Launch
    public static boolean requestPermissionsIfNeeded(Activity activity) {
        // Returns true only when the system request is made directly; it returns false both when
        // the rationale dialog is shown instead and when nothing is missing.
        boolean bRet = false;

        if (!CommonPermissionsUtils.hasPermissions(activity)) {
            String[] permissions = new String[mDeniedPermissions.size()];
            permissions = mDeniedPermissions.toArray(permissions);
            // 1 = phone, 0 = watch
            int deviceType = 1;
            if (activity instanceof DeviceTypeInfo) {
                deviceType = ((DeviceTypeInfo) activity).getDeviceType();
            }

            boolean doDisplayDialog = false;

            SharedPreferences sp = activity.getSharedPreferences("first_permission_request", Context.MODE_PRIVATE);
            // The flag's key depends on the device type. This method only reads it, and while it
            // is false the rationale dialog is shown for both phone and watch.
            boolean previousChecked = sp.getBoolean(getPermPrefKey(deviceType), false);
            // The first permission that needs a rationale triggers one dialog that carries the
            // whole denied list, and then the loop stops.
            for (String permission : permissions) {
                if (showRationale(activity, deviceType, permission, previousChecked)) {
                    Bundle args = new Bundle();
                    args.putStringArray("REQ_PERM", permissions);
                    args.putBoolean("PERM_RAT", true);
                    args.putInt("DEVICE_TYPE", deviceType);
                    doDisplayDialog = true;
                    CommonPermissionsUtils.showPermissionDialog(activity, args);
                    break;
                }
            }
            if (!doDisplayDialog) {
                bRet = true;
                ActivityCompat.requestPermissions(
                        activity, permissions, 0);
            }
        }
        return bRet;
    }

    /**
     * Phone: true when the system says a rationale should be shown or the flag is unset. Watch:
     * only the flag counts. Any other device type returns false, so the request goes straight to
     * the system.
     */
    private static boolean showRationale(Activity activity, int deviceType, String permission, boolean previousChecked) {
        boolean bRet = false;
        switch (deviceType) {
            case 1: { // phone
                bRet = (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        permission) || !previousChecked);

                break;
            }
            case 0: { // watch
                bRet = (!previousChecked);
                break;
            }
        }
        return bRet;
    }

    /**
     * Watch (0) gets its own key. Every other type, phone included, uses
     * "first_permission_request", the same string as the preferences file name.
     */
    public static String getPermPrefKey(int deviceType) {
        return (deviceType == 0) ? "first_watch_launch_perm_req" : "first_permission_request";
    }

    /**
     * Below API 23 permissions are granted at install, so it returns true without touching the
     * denied list. Otherwise it clears the list and re-checks each permission for the device type,
     * adding each denied one. Example: on a phone with READ_CONTACTS denied and GET_ACCOUNTS
     * granted, it returns false and leaves only READ_CONTACTS in the list.
     */
    public static boolean hasPermissions(Activity activity) {
        boolean bRet = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return bRet;
        }
        mDeniedPermissions.clear();

        String[] requiredPerms = CommonPermissionsUtils.PHONE_LAUNCH_PERMISSIONS;

        if (activity instanceof DeviceTypeInfo) {
            int deviceType = ((DeviceTypeInfo) activity).getDeviceType();
            if (deviceType == 0) {
                requiredPerms = CommonPermissionsUtils.WATCH_LAUNCH_PERMISSIONS;
            }
        }

        for (String perm : requiredPerms) {
            int permResult = ActivityCompat.checkSelfPermission(activity, perm);
            switch (permResult) {
                case PackageManager.PERMISSION_DENIED:
                    mDeniedPermissions.add(perm);
                    bRet = false;
                    break;
                case PackageManager.PERMISSION_GRANTED:
                    break;
            }
        }

        return bRet;
    }

    /**
     * True when every requested permission was granted.
     */
    public static boolean processPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode and permissions are not consulted. An empty result array, which the platform
        // delivers when a request is interrupted, counts as not granted.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The cast throws ClassCastException if the activity does not implement
     * PermissionFragmentListener; the activity decides what the Bundle is turned into.
     */
    public static void showPermissionDialog(Activity activity, Bundle bundle) {
        ((PermissionFragmentListener) activity).displayFragment(bundle);
    }

    public interface PermissionFragmentListener {
        void displayFragment(Bundle args);
    }

    /**
     * Implemented by activities to report 0 for watch or 1 for phone; an activity without it is
     * treated as phone.
     */
    public interface DeviceTypeInfo {
        int getDeviceType();
    }
}
