package com.motorola.omni;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.blur.service.blur.WebServiceProxyService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts one of the two programs under Robolectric as the host would (its launcher activity, then
 * whatever that starts), prints the texts of the screen on top and writes a PNG of it to
 * target/&lt;program&gt;-screen.png. Usage: ProgramStart phone|watch (see README).
 */
public class ProgramStart {
    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    public static void main(String[] args) {
        String program = args.length > 0 ? args[0] : "phone";
        System.setProperty("omni.program", program);
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (System.getProperty("omni.wear.node") == null) {
            System.setProperty("omni.wear.node", program);
        }
        if ("phone".equals(program)) {
            System.setProperty("omni.wear.capabilities", "/com.motorola.omni.common.Capability.Phone");
        }
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Builds the activity that the intent names, and those it starts in turn; returns the top one. */
    static Activity start(Intent intent) {
        Activity top = null;
        for (int i = 0; intent != null && i < 5; i++) {
            Class<? extends Activity> type = activityClass(intent);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            if (!controller.get().isFinishing()) { // as the host does, a screen finished in onCreate goes no further
                controller.start().postCreate(null).resume().visible();
                STARTED.add(controller);
            }
            top = controller.get();
            settle();
            intent = shadowOf(top).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) {
                intent = null; // an outside app's screen
            }
        }
        return top;
    }

    /** Closes the screens that start() opened (their timers and receivers stop), as leaving the app does. */
    static void closeAll() {
        for (ActivityController<?> controller : STARTED) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        STARTED.clear();
    }

    /** Lets background loaders finish and the main thread handle what they posted (2 s of screen time). */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return MainActivity.class; // an alias of MainActivity (.StepsActivity, ...)
        }
    }

    static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    static void writePng(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void show() throws Exception {
            String program = System.getProperty("omni.program", "phone");
            boolean watch = "watch".equals(program);
            RuntimeEnvironment.setQualifiers(watch ? "w227dp-h227dp-round-watch-hdpi" : "w360dp-h640dp-xhdpi");
            // one app holds both programs: this device runs only its own data-layer listener
            RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(
                    new ComponentName(RuntimeEnvironment.getApplication(),
                            watch ? WatchListenerService.class : PhoneListenerService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            if (watch) { // the device is a watch to the package manager too (PermissionsCompliantActivity, Utils ask it)
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                        .setSystemFeature(PackageManager.FEATURE_WATCH, true);
                // with its heart-rate sensor and step counter (Utils.is360Gen2: the workout is offered)
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                        .setSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE, true);
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                        .setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
            }
            // the platform's web-service proxy (stand-in) and the device's id, as the host provides them
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), WebServiceProxyService.class),
                    Robolectric.setupService(WebServiceProxyService.class).onBind(null));
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, program + "-device");
            // the user has answered the system's permission dialogs with "allow"
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BODY_SENSORS,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(),
                            watch ? LauncherActivity.class : MainActivity.class);
            Activity top = start(launch);
            View screen = top.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(screen, texts);
            File png = new File("target", program + "-screen.png").getAbsoluteFile();
            writePng(screen, png);
            System.out.println("== " + program + ": " + top.getClass().getName());
            System.out.print(texts);
            System.out.println("== screenshot: " + png);
        }
    }
}
