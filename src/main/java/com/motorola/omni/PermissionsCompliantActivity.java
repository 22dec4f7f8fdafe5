/*
 * Ties the permission flow to this activity's lifecycle. onResume checks once per instance, and
 * the permission utilities are given this activity, which serves as both their fragment listener
 * and their device-type source. onRequestPermissionsResult closes the loop in only-request mode.
 * On the already-granted path the flag is read during that first check, so it must be set before
 * the first onResume.
 */
package com.motorola.omni;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.motorola.omni.common.CommonPermissionsUtils;

/**
 * Base activity that asks for the missing launch permissions once it is first shown. With
 * setOnlyPermissionsRequest(true) it only asks, reports the outcome as its result and finishes.
 */
public class PermissionsCompliantActivity extends Activity implements
        CommonPermissionsUtils.PermissionFragmentListener, CommonPermissionsUtils.DeviceTypeInfo {

    private boolean mOnlyPermissionsRequest = false;
    /**
     * Not saved in state, so a recreated activity runs the check again on its first resume.
     */
    private boolean mPermissionsChecked = false;

    public void setOnlyPermissionsRequest(boolean onlyPermissionsRequest) {
        mOnlyPermissionsRequest = onlyPermissionsRequest;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The guard keeps later resumes, such as returning from the system dialog, from asking
        // again.
        if (!mPermissionsChecked) {
            mPermissionsChecked = true;
            if (CommonPermissionsUtils.hasPermissions(this)) {
                if (mOnlyPermissionsRequest) {
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                CommonPermissionsUtils.requestPermissionsIfNeeded(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Request code 0 in only-request mode sets the result by re-reading the current
        // permissions rather than grantResults; any other case goes to the base handler.
        if (requestCode == 0 && mOnlyPermissionsRequest) {
            setResult(CommonPermissionsUtils.hasPermissions(this) ? RESULT_OK : RESULT_CANCELED);
            finish();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows the rationale page before the system request, or the dialog that points to the
     * settings.
     */
    @Override
    public void displayFragment(Bundle args) {
        if (args.getBoolean("PERM_RAT")) {
            // Records true under the key for this device type before the rationale page appears.
            getSharedPreferences("first_permission_request", Context.MODE_PRIVATE).edit()
                    .putBoolean(CommonPermissionsUtils.getPermPrefKey(getDeviceType()), true)
                    .apply();
            Fragment fragment = new WatchPermissionFragment();
            fragment.setArguments(args);
            // Added over the content with a back-stack entry, so Back removes the rationale page
            // rather than leaving the activity.
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment)
                    .addToBackStack("WATCH_PERM_FRAG_ADDED").commit();
        } else {
            PermissionsFragment fragment = new PermissionsFragment();
            fragment.setArguments(args);
            fragment.show(getFragmentManager(), "permissions");
        }
    }

    /**
     * 0 on a watch, 1 on a phone.
     */
    @Override
    public int getDeviceType() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH) ? 0 : 1;
    }
}
