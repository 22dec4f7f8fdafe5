// Stand-in for Google Play services' InstanceID (not served here): the push token is made once for the run.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final InstanceID sInstance = new InstanceID();
    private final String mToken = "run-" + UUID.randomUUID();

    public static InstanceID getInstance(Context context) {
        return sInstance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        return mToken;
    }
}
