/*
 * Runs one process-wide manager for workout debug logs. It holds at most one live LogSession and
 * gives it the manager's background handler thread, which also runs this class's append and
 * cleanup tasks. All of that file work therefore happens in posting order on one thread. The
 * remaining methods forward events to LoggerService as startService intents whose action strings
 * are the contract with that service. On construction, a cleanup task deletes session files that
 * LogSettings no longer knows, along with known ones older than seven days.
 */
package com.motorola.omni.debug;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.omni.SettingsManager;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.Feedback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogManager {
    private static final String TAG = LogManager.class.getSimpleName();
    private static LogManager sMe;

    private final Handler mWorkHandler;
    private final Context mContext;
    private LogSession mLogSession;
    private LogSettings mLogSettings;

    /**
     * Throws so that only the Context constructor can build the instance.
     */
    private LogManager() {
        throw new RuntimeException("illegal construction");
    }

    private LogManager(Context context) {
        // The application context is kept, so the singleton does not hold whatever context first
        // called getInstance.
        mContext = context.getApplicationContext();
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mWorkHandler = new Handler(thread.getLooper());
        mLogSettings = new LogSettings(mContext);
        // Posted to the work thread, so the cleanup runs before any append or session task posted
        // afterwards.
        cleanupOrphanedFiles();
    }

    public static synchronized LogManager getInstance(Context context) {
        if (sMe == null) {
            sMe = new LogManager(context);
        }

        return sMe;
    }

    public void startLogSession() {
        // Starting twice replaces the old session, whose buffered entries are dropped and whose
        // file is deleted by its abort task.
        if (mLogSession != null) {
            Log.e(TAG, "there is a session on-going already, previous one will abort");
            mLogSession.abort();
            mLogSession = null;
        }

        SettingsManager sm = SettingsManager.getInstance();
        // When feedback is off, mLogSession stays null, so logToSession and stopLogSession do
        // nothing.
        if (sm.isWorkoutFeedbackEnabled(mContext)) {
            mLogSession = new LogSession(mContext, mWorkHandler, mLogSettings);
        } else {
            Log.e(TAG, "feedback isn't enabled, not creating the log session");
        }
    }

    /**
     * With save true the session writes its file and records it under id. With save false its file
     * is deleted.
     */
    public void stopLogSession(String id, boolean save, String stats) {
        if (mLogSession == null) {
            Log.e(TAG, "log session doesn't exist");
            return;
        }

        mLogSession.stop(save, id, stats);
        mLogSession = null;
    }

    public void handleWorkoutStart() {
        SettingsManager sm = SettingsManager.getInstance();
        // Starting the heart-rate log needs both a debug build and the setting, while stopping
        // needs only a debug build, so a stop intent is sent even if no start was.
        if (CommonUtils.isDebugBuild() && sm.isDebugHrmOn(mContext)) {
            Intent i = new Intent(mContext, LoggerService.class);
            i.setAction("start.hrm.log");
            mContext.startService(i);
        }
    }

    public void handleWorkoutStop(String uuid) {
        if (CommonUtils.isDebugBuild()) {
            Intent i = new Intent(mContext, LoggerService.class);
            i.setAction("stop.hrm.log");
            i.putExtra("uuid", uuid);
            mContext.startService(i);
        }
    }

    /**
     * Runs on the work thread, so it comes after a StopTask already posted there and can find the
     * session that task recorded.
     */
    public void appendToLogSession(String id, List<String> logs) {
        mWorkHandler.post(new LogAppenderTask(id, logs));
    }

    public void logToSession(String tag, String msg) {
        logToSession(System.currentTimeMillis(), tag, msg);
    }

    public void logToSession(long timestamp, String tag, String msg) {
        // With no live session the message is discarded rather than buffered.
        if (mLogSession != null) {
            mLogSession.log(timestamp, tag, msg);
        }
    }

    public void syncLogs(String nodeId, String reqId) {
        Intent intent = new Intent(mContext, LoggerService.class);
        intent.setAction("com.motorola.omni.debug.LoggerService.sync.logs");
        intent.putExtra("workout.id", reqId);
        mContext.startService(intent);
    }

    public void syncProperties(String nodeId) {
        Intent intent = new Intent(mContext, LoggerService.class);
        intent.setAction("com.motorola.omni.debug.LoggerService.sync.properties");
        mContext.startService(intent);
    }

    public void syncStats(String nodeId, String reqId) {
        Intent intent = new Intent(mContext, LoggerService.class);
        intent.setAction("com.motorola.omni.debug.LoggerService.sync.stats");
        intent.putExtra("workout.id", reqId);
        mContext.startService(intent);
    }

    public void notifyCharging() {
        Intent i = new Intent(mContext, LoggerService.class);
        i.setAction("com.motorola.omni.debug.LoggerService.notify.charging");
        mContext.startService(i);
    }

    public void notifyDischarging() {
        Intent i = new Intent(mContext, LoggerService.class);
        i.setAction("com.motorola.omni.debug.LoggerService.notify.discharging");
        mContext.startService(i);
    }

    public void notifyWorkoutComplete(String workoutUid, String stats) {
        if (CommonUtils.isDebugBuild()) {
            Intent i = new Intent(mContext, LoggerService.class);
            i.setAction("com.motorola.omni.debug.LoggerService.notify.workout");
            i.putExtra("workout.id", workoutUid);
            i.putExtra("stats.value", stats);
            mContext.startService(i);
        }
    }

    public void setLoggingEnabled(boolean enabled) {
        Intent i = new Intent(mContext, LoggerService.class);
        i.setAction("com.motorola.omni.debug.LoggerService.log.enable");
        i.putExtra("log.enabled", enabled);
        mContext.startService(i);
    }

    public void handleBootComplete() {
        if (CommonUtils.isDebugBuild()) {
            Intent i = new Intent(mContext, LoggerService.class);
            i.setAction("com.motorola.omni.debug.LoggerService.device.bootup");
            mContext.startService(i);
        }
    }
    /**
     * Appends caller-supplied lines to an already saved session file, writing each line as is
     * followed by a newline, without adding a timestamp.
     */
    private class LogAppenderTask implements Runnable {
        private String id;
        private List<String> logs;

        public LogAppenderTask(String id, List<String> logs) {
            this.id = id;
            this.logs = logs;
        }

        @Override
        public void run() {
            FileOutputStream fos = null;

            SettingsManager sm = SettingsManager.getInstance();
            // The setting is read again on the work thread, so requests queued before feedback was
            // turned off are also discarded.
            if (!sm.isWorkoutFeedbackEnabled(mContext)) {
                Log.e(TAG, "logging is disabled, discarding append logs req:" + id);
                return;
            }

            LogSettings.Session s = mLogSettings.getSession(id);
            if (s == null || s.logFile == null) {
                Log.e(TAG, "could not find session for id:" + id);
                return;
            }

            // The session stores a bare file name relative to the app files directory.
            File logFile = new File(mContext.getFilesDir(), s.logFile);
            // A file already removed by cleanup is not recreated, so the lines are dropped.
            if (!logFile.exists()) {
                return;
            }

            try {
                // Opened in append mode so earlier session output is kept.
                fos = new FileOutputStream(logFile, true);
                for (String s1 : logs) {
                    fos.write(s1.getBytes());
                    fos.write('\n');
                }

                fos.flush();
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                // Reached on every path, including a failed open where fos is still null.
                Feedback.FileUtils.closeSilently(fos);
            }
        }
    }

    private void cleanupOrphanedFiles() {
        mWorkHandler.post(new CleanupTask());
    }

    private class CleanupTask implements Runnable {
        @Override
        public void run() {
            final ArrayList<LogSettings.Session> sessions = mLogSettings.getAllSessions();

            File f = mContext.getFilesDir();
            final long now = System.currentTimeMillis();
            // The filter returns true for files to delete. A prefixed name with no matching
            // session is an orphan and is deleted. A matching file is deleted, and its session
            // removed, only when it is older than the lifetime. Names without the prefix are never
            // touched.
            File[] list = f.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    if (!TextUtils.isEmpty(s) && s.startsWith(LogSession.LOG_SESSION_FILENAME_PREFIX)) {
                        // Seven days is 604,800,000 ms, which fits in an int.
                        final long LOG_LIFETIME_MS = 7 * 24 * 60 * 60 * 1000;
                        for (LogSettings.Session session : sessions) {
                            if (session.logFile.equals(s)) {
                                long lm = new File(file, s).lastModified();
                                // A last-modified value of 0 means the time is unknown, so such a
                                // file is kept. A file last modified eight days ago (691,200,000
                                // ms) exceeds the limit and is deleted.
                                if (lm > 0 && (now - lm) > LOG_LIFETIME_MS) {
                                    mLogSettings.removeSession(session);
                                    return true;
                                }
                                return false;
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });

            // A failed delete is only logged, and the file is tried again on the next
            // construction.
            for (File orphan : list) {
                if (orphan != null) {
                    boolean s = orphan.delete();
                    if (!s) {
                        Log.e(TAG, "failed to delete file:" + orphan.getName());
                    }
                }
            }
        }
    }
}
