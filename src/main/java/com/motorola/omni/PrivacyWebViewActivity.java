package com.motorola.omni;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the online privacy policy when no system privacy screen exists.
 */
public class PrivacyWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.privacy_title);
        WebView webView = new WebView(this);
        // Links open inside this view rather than in a browser
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl("https://www.vendor.example/device-privacy");
    }
}
