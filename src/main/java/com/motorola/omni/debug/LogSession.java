/*
 * Buffers timestamped log lines for one workout in memory and writes them on a shared handler
 * thread. The file sits in the app files directory and is named from a fixed prefix and the
 * creation time. log adds pooled LogEntry objects, and past 512 entries hands the whole buffer to
 * a FlushTask and starts a new one. stop with save posts a StopTask that writes the rest, closes
 * the file and copies it out on debug builds. That task also records the session in LogSettings
 * and notifies LogManager. abort or stop without save deletes the file. All tasks run in posting
 * order on one handler, so the stream and date format are only touched there.
 */
package com.motorola.omni.debug;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.Feedback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LogSession {
    private static final String TAG = LogSession.class.getSimpleName();

    /**
     * LogManager's cleanup deletes any file with this prefix that LogSettings does not record.
     */
    public static final String LOG_SESSION_FILENAME_PREFIX = "logsession_";

    /**
     * A flush is posted when the buffer exceeds this size, that is, on the 513th entry.
     */
    private static final int MAX_LOGS_BUFF_LENGTH = 512;

    private final Context mContext;
    private final Handler mHandler;
    private final String mName;
    private final SimpleDateFormat mDateFormat;
    private final LogSettings mSettings;

    private FileOutputStream mFileStream;
    private ArrayList<LogEntry> mLogs = new ArrayList<>();

    public LogSession(Context context, Handler handler, LogSettings settings) {
        mContext = context;
        mHandler = handler;
        mSettings = settings;

        // The file itself is created only when a flush or stop first opens the stream.
        mName = LOG_SESSION_FILENAME_PREFIX + System.currentTimeMillis() + ".txt";
        // The pattern has no year. It is used only inside handler tasks, because SimpleDateFormat
        // is not thread-safe.
        mDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss:SSS");
    }

    public void abort() {
        // The current buffer is passed so its entries are recycled, and the file is deleted after
        // any flush posted earlier.
        mHandler.post(new AbortTask(mLogs));
    }

    public void stop(boolean save, String id, String stats) {
        if (save) {
            mHandler.post(new StopTask(id, stats, mLogs));
        } else {
            abort();
        }
    }

    public void log(long timestamp, String tag, String msg) {
        LogEntry entry = LogEntry.obtain(timestamp, tag, msg);
        mLogs.add(entry);
        synchronized (this) {
            if (mLogs.size() > MAX_LOGS_BUFF_LENGTH) {
                // The posted list is then owned by the task, and the fresh list keeps later
                // entries out of the list being written.
                mHandler.post(new FlushTask(mLogs));
                mLogs = new ArrayList<>();
            }
        }
    }

    private boolean ensureStream() {
        if (mFileStream == null) {
            try {
                File logFile = new File(mContext.getFilesDir(), mName);
                // Opened without append, so it starts an empty file once per session and stays
                // open across flushes.
                mFileStream = new FileOutputStream(logFile);
            } catch (FileNotFoundException fnfe) {
                Log.e(TAG, "could not create log file", fnfe);
                return false;
            }
        }

        return true;
    }

    private void deleteFile() {
        File file = new File(mContext.getFilesDir(), mName);
        file.delete();
    }

    /**
     * Only debug builds copy the finished log to external storage.
     */
    private void copyToSdcard(String fileName) {
        if (CommonUtils.isDebugBuild()) {
            initSdcard();
            File src = new File(mContext.getFilesDir(), fileName);
            File dst = new File(new File("/sdcard/workoutLogs"), fileName);
            copyFile(src, dst);
        }
    }

    private void initSdcard() {
        File mkdir = new File("/sdcard/workoutLogs");
        if(!mkdir.exists()) {
            boolean s = mkdir.mkdirs();
            if(!s) {
                Log.w(TAG, "failed to create workout log dir");
            }
        }
    }

    private void copyFile(File src, File dst) {
        FileInputStream input = null;
        FileOutputStream output = null;
        // Copies in 4 KB chunks until read reports end of stream (-1).
        byte[] buffer = new byte[4 * 1024]; // 4KB buffer
        int n = 0;
        try {
            input = new FileInputStream(src);
            output = new FileOutputStream(dst);
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            output.flush();
        } catch (FileNotFoundException fne) {
            fne.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            Feedback.FileUtils.closeSilently(input);
            Feedback.FileUtils.closeSilently(output);
        }
    }

    private void closeStream() {
        if (mFileStream != null) {
            Feedback.FileUtils.closeSilently(mFileStream);
            mFileStream = null;
        }
    }

    private static class LogEntry {
        /**
         * Shared by all sessions and locked because obtain runs on the logging thread while
         * recycle runs on the handler thread. Entries return here only after their text has been
         * written or discarded.
         */
        private static ArrayList<LogEntry> sPool = new ArrayList<>(MAX_LOGS_BUFF_LENGTH);

        public long timestamp;
        public String tag;
        public String msg;

        private LogEntry(long timestamp, String tag, String msg) {
            this.timestamp = timestamp;
            this.tag = tag;
            this.msg = msg;
        }

        public static LogEntry obtain(long timestamp, String tag, String msg) {
            synchronized (sPool) {
                if (sPool.size() > 0) {
                    LogEntry le = sPool.remove(0);
                    le.timestamp = timestamp;
                    le.tag = tag;
                    le.msg = msg;
                    return le;
                }
            }

            return new LogEntry(timestamp, tag, msg);
        }

        private void recycle() {
            synchronized (sPool) {
                sPool.add(this);
            }
        }
    }

    private class AbortTask implements Runnable {
        private ArrayList<LogEntry> logs;

        private AbortTask(ArrayList<LogEntry> logs) {
            this.logs = logs;
        }

        @Override
        public void run() {
            // The stream is closed before the file is deleted.
            closeStream();
            for (LogEntry le : logs) {
                le.recycle();
            }
            deleteFile();
        }
    }

    private class StopTask implements Runnable {
        private String id;
        private String stats;

        private ArrayList<LogEntry> logs;

        public StopTask(String id, String stats, ArrayList<LogEntry> logs) {
            this.id = id;
            this.stats = stats;
            this.logs = logs;
        }

        @Override
        public void run() {
            // Unlike FlushTask, this one flushes the stream. The file is then closed, copied and
            // recorded even if opening failed, so a session entry can point at a missing file.
            if (ensureStream()) {
                StringBuilder sb = new StringBuilder();
                Date date = new Date();
                for (LogEntry le : logs) {
                    date.setTime(le.timestamp);
                    sb.append(mDateFormat.format(date))
                            .append(" ")
                            .append(le.tag)
                            .append(" ")
                            .append(le.msg)
                            .append("\n");
                    le.recycle();
                }

                try {
                    mFileStream.write(sb.toString().getBytes());
                    mFileStream.flush();
                } catch (IOException ioe) {
                    Log.e(TAG, "failed writing to log file", ioe);
                }
            } else {
                Log.e(TAG, "failed to ensure output stream exists");
                for (LogEntry le : logs) {
                    le.recycle();
                }
            }

            closeStream();
            copyToSdcard(mName);

            // This record links the workout id to the file name and stats, and
            // LogManager.appendToLogSession later looks it up by that id.
            LogSettings.Session s = new LogSettings.Session();
            s.id = id;
            s.logFile = mName;
            s.stats = stats;
            mSettings.addSession(s);

            LogManager lm = LogManager.getInstance(mContext);
            // LogManager forwards this only on debug builds.
            lm.notifyWorkoutComplete(id, stats);
        }
    }

    private class FlushTask implements Runnable {
        private ArrayList<LogEntry> logs;

        public FlushTask(ArrayList<LogEntry> logs) {
            this.logs = logs;
        }

        @Override
        public void run() {
            if (ensureStream()) {
                StringBuilder sb = new StringBuilder();
                Date date = new Date();
                for (LogEntry le : logs) {
                    date.setTime(le.timestamp);
                    sb.append(mDateFormat.format(date))
                            .append(" ")
                            .append(le.tag)
                            .append(" ")
                            .append(le.msg)
                            .append("\n");
                    le.recycle();
                }

                try {
                    // The stream is left open for later flushes and the final StopTask, which
                    // flushes and closes it.
                    mFileStream.write(sb.toString().getBytes());
                } catch (IOException ioe) {
                    Log.e(TAG, "failed writing to log file", ioe);
                }
            } else {
                Log.e(TAG, "failed to ensure output stream exists");
                for (LogEntry le : logs) {
                    le.recycle();
                }
            }
        }
    }
}
