package com.motorola.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.motorola.blur.service.blur.WebServiceProxyService;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.notification.client.impl.NotifFactory;
import com.motorola.omni.fitness.WorkoutManager;
import com.motorola.omni.server.CloudServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The phone with a signed-in account and backup on, its web-service proxy and a local cloud server; runs the
 * services the app starts as the system would.
 */
public class CloudRig {
    public static final String USER = "u1";
    public final Application app = RuntimeEnvironment.getApplication();
    public final CloudServer server = new CloudServer();
    private final String mUrl;

    public CloudRig() throws Exception {
        // singletons of earlier tests hold an earlier application
        ReflectionHelpers.setStaticField(Database.class, "sSelf", null);
        ReflectionHelpers.setStaticField(WorkoutManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MotoAccountManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(NotifFactory.class, "mPrefs", null);
        ReflectionHelpers.setStaticField(NotifFactory.class, "mPushChannel", null);
        ReflectionHelpers.setStaticField(NotifFactory.class, "mPullingChannel", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(NotifFactory.class, "mClients").clear();
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        server.start(port);
        mUrl = "http://127.0.0.1:" + port;
        System.setProperty("omni.cloud.url", mUrl);
        System.setProperty("omni.storage.url", mUrl);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WebServiceProxyService.class),
                Robolectric.setupService(WebServiceProxyService.class).onBind(null));
        // a provisioned device holding the platform's web-service permission
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        shadowOf(app).grantPermissions("com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
        app.getSharedPreferences("settings", 0).edit().putBoolean("UploadOn", true).commit(); // backup on
        Bundle user = new Bundle();
        user.putString("userId", USER);
        AccountManager.get(app).addAccountExplicitly(
                new Account("user@example.com", MotoAccountManager.ACCOUNT_TYPE), null, user);
    }

    public String url() {
        return mUrl;
    }

    public void stop() {
        server.stop();
        System.clearProperty("omni.cloud.url");
        System.clearProperty("omni.storage.url");
    }

    /**
     * Signs in at the authorize page that the activity opens in the browser; answers the page's
     * redirect back to the app (with its code) as the browser hands it on.
     */
    public static Intent authorized(Class<? extends Activity> auth) throws Exception {
        Intent browser = shadowOf(Robolectric.buildActivity(auth).create().get()).getNextStartedActivity();
        return redirectFrom(browser.getDataString());
    }

    /** The redirect back to the app that the authorize page at this address answers, with its code. */
    public static Intent redirectFrom(String authorizePage) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(authorizePage.replace(" ", "%20")).openConnection();
        page.setInstanceFollowRedirects(false);
        return new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
    }

    /** GETs (body null) or POSTs a backup of the user on the server. */
    public String backup(String kind, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(mUrl + "/v1/omni/" + kind + "?userid=" + USER)
                .openConnection();
        if (body != null) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
        }
        assertEquals(200, conn.getResponseCode());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        InputStream is = conn.getInputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = is.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
        }
        return data.toString("UTF-8");
    }

    /**
     * Runs, one at a time, the services the app starts that are of the given classes (others are
     * left unrun) until done holds, letting the main thread deliver what the workers post.
     */
    public void runServices(Callable<Boolean> done, Class<?>... classes) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                Thread.sleep(5);
            } else if (intent.getComponent() != null
                    && Arrays.asList(classes).contains(Class.forName(intent.getComponent().getClassName()))) {
                run(intent);
            }
        }
    }

    /** The next service start of the class the app asked for; earlier ones of others are dropped. */
    public Intent nextStarted(Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** Starts the intent's service; an IntentService is run until it stops itself. */
    @SuppressWarnings("unchecked")
    public void run(Intent intent) throws Exception {
        ServiceController<? extends Service> controller = Robolectric.buildService(
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
        controller.get().onStartCommand(intent, 0, 1);
        long end = System.currentTimeMillis() + 20000;
        while (controller.get() instanceof IntentService && !shadowOf(controller.get()).isStoppedBySelf()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        controller.destroy();
    }
}
