/*
 * Reuses the permission-compliant base activity, with its only-permissions-request flag set to
 * true right after the base onCreate runs.
 */
package com.motorola.omni.complications;

import android.os.Bundle;

import com.motorola.omni.PermissionsCompliantActivity;

public class ProviderPermissionRequestActivity extends PermissionsCompliantActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOnlyPermissionsRequest(true);
    }
}
