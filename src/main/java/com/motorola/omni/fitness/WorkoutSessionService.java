/*
 * Keeps a workout session running as a foreground service with a partial wake lock. onStartCommand
 * either tears everything down when "stop_session" is true, or re-reads the current session and,
 * if its id matches the "id" extra, posts an ongoing notification and takes the wake lock. The
 * notification is posted only while the session is capturing or paused. onDestroy also removes the
 * notification and releases the lock.
 */
package com.motorola.omni.fitness;

import com.motorola.omni.R;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.motorola.omni.fitness.ui.WorkoutActivity;
import com.motorola.omni.fitness.ui.WorkoutNotifyActivity;

public class WorkoutSessionService extends Service {

    private static final String TAG = WorkoutSessionService.class.getSimpleName();
    /**
     * Null whenever no lock is held; releaseWakeLock resets it so that later calls do nothing.
     */
    private PowerManager.WakeLock mWakeLock;

    private WorkoutSession mSession;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = WorkoutManager.getInstance(getApplicationContext()).getCurrentWorkoutSession();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A missing "id" extra reads as 0, which then has to equal the current session's id for
        // anything to happen.
        int sessionId = intent.getIntExtra("id", 0);
        boolean stopService = intent.getBooleanExtra("stop_session", false);

        if (stopService) {
            clearPersistentNotification();
            // onDestroy will call releaseWakeLock again after stopSelf, but the null check there
            // turns that second call into a no-op.
            stopSelf();
            releaseWakeLock();
        } else {
            mSession = WorkoutManager.getInstance(getApplicationContext()).getCurrentWorkoutSession();
            // When there is no current session or its id differs from the intent's, the service
            // neither posts a notification nor takes a lock.
            if (mSession != null && sessionId == mSession.getSessionId()) {
                postPersistentNotification();
                acquireWakeLock();
            }
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it unless a
        // new start request arrives.
        return START_NOT_STICKY;
    }

    private void acquireWakeLock() {
        // Releases a lock left over from an earlier start before creating a new one, so repeated
        // starts do not stack holds.
        if (mWakeLock != null) {
            Log.w(TAG, "Previous workout session wakelock is not released");
            mWakeLock.release();
        }

        PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);

        // A partial wake lock keeps the CPU running while the screen is off, so capture can
        // continue.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearPersistentNotification();
        releaseWakeLock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void postPersistentNotification() {
        mSession = WorkoutManager.getInstance(getApplicationContext()).getCurrentWorkoutSession();
        // In any state other than CAPTURING or PAUSED nothing is posted and the service is not
        // moved to the foreground.
        if (mSession.getState() == SessionState.CAPTURING ||
                mSession.getState() == SessionState.PAUSED) {
            NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this);

            Intent workoutIntent = new Intent(this, WorkoutNotifyActivity.class);
            // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take on this intent's
            // extras instead of keeping the old ones.
            PendingIntent workoutPendingIntent = PendingIntent.getActivity(this, 0,
                    workoutIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Bitmap notifyBackground = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_run_launch_bg);

            NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender()
                    .setBackground(notifyBackground)
                    .setDisplayIntent(workoutPendingIntent);

            Intent intent = new Intent(this, WorkoutActivity.class);
            intent.putExtra("run_launch_notif", true);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notifBuilder.setContentTitle(getString(R.string.class_notification_title))
                    .setSmallIcon(R.drawable.ic_run_notification)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .extend(extender);
            // On Android N and later, tapping the notification opens WorkoutActivity; older
            // versions show an open button as an action instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notifBuilder.setContentIntent(pIntent);
            } else {
                notifBuilder.addAction(R.drawable.ic_menu_activity,
                    getString(R.string.class_btn_open), pIntent);
            }

            Notification notification = notifBuilder.build();
            // Reusing id 1000 means that repeated calls replace the same notification rather than
            // adding new ones.
            startForeground(1000, notification);
        }
    }

    private void clearPersistentNotification() {
        // Passing true also removes the notification posted by startForeground.
        stopForeground(true);
    }
}
