// Stand-in for Google Play services' Scope (not served here): an OAuth scope asked for by a client.
package com.google.android.gms.common.api;

public final class Scope {
    final String mUri;

    public Scope(String uri) {
        mUri = uri;
    }
}
