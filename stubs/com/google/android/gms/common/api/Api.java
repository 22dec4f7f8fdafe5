// Stand-in for Google Play services' Api (not served here): an API a client is built with; it may act when the client connects.
package com.google.android.gms.common.api;

import android.content.Context;

public class Api {
    protected void onConnect(Context context) {
    }
}
