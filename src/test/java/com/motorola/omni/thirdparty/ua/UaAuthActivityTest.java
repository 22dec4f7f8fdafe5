package com.motorola.omni.thirdparty.ua;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.motorola.omni.thirdparty.ThirdPartyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Under Armour sign-in: the browser comes back to the app with an authorization code. */
@RunWith(RobolectricTestRunner.class)
public class UaAuthActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    private void comeBack(String query) {
        Robolectric.buildActivity(UaAuthActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("bodyapp://ua.callback.example?" + query))).create();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlyTheSignInThatThisAppStartedLinksTheAccount() {
        Intent request = new Intent(mApp, UaAuthActivity.class).putExtra("ua_login_request", true);
        Intent browser = shadowOf(Robolectric.buildActivity(UaAuthActivity.class, request).create().get())
                .getNextStartedActivity();

        // a link hands the app the code of someone else's sign-in, with their state
        comeBack("code=theirs&state=other");
        assertFalse(ThirdPartyUtils.isUaAuthenticated(mApp));

        // the sign-in page sends the user's own request back with its state
        comeBack("code=mine&state=" + browser.getData().getQueryParameter("state"));
        assertTrue(ThirdPartyUtils.isUaAuthenticated(mApp));
    }
}
