// Stand-in for the Under Armour SDK's UaProviderImpl (not served here): the client's configuration (credentials and URL builder).
package com.ua.sdk.internal;

import android.content.Context;

import com.ua.sdk.internal.net.v7.UrlBuilderImpl;

public class UaProviderImpl {
    public UaProviderImpl(String clientId, String clientSecret, Context context, boolean debug) {
    }

    public UrlBuilderImpl getUrlBuilder() {
        return new UrlBuilderImpl();
    }
}
