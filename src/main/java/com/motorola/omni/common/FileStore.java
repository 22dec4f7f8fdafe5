package com.motorola.omni.common;

import android.content.Context;

import com.motorola.omni.fitness.WorkoutLog;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Class for Store the data in text file
 *
 */
public class FileStore {
    private static final String TAG = FileStore.class.getSimpleName();
    private Context mContext;
    private String fileName;
    private OutputStreamWriter outputStreamWriter;

    /**
     * The app-private file is opened by the first write (which replaces any earlier content) or
     * append (which keeps it). A failure to open is only logged, which leaves the writer null.
     */
    public FileStore(Context context, String name) {
        mContext = context;
        fileName = name;
    }

    private void open(int mode) {
        if (outputStreamWriter != null) {
            return;
        }
        try {
            outputStreamWriter = new OutputStreamWriter(mContext.openFileOutput(fileName, mode));
        } catch (IOException e) {
            WorkoutLog.e(TAG, "File create failed: " + e.toString());
        }
    }

    /**
     * Errors are logged, not thrown. Text may stay buffered until close() flushes it.
     */
    public void write(String data) {
        open(Context.MODE_PRIVATE);
        if (outputStreamWriter == null) {
            return;
        }
        try {
            outputStreamWriter.write(data);
        } catch (IOException e) {
            WorkoutLog.e(TAG, "File write failed: " + e.toString());
        }
    }

    public void append(String data) {
        open(Context.MODE_APPEND);
        if (outputStreamWriter == null) {
            return;
        }
        try {
            outputStreamWriter.write(data);
        } catch (IOException e) {
            WorkoutLog.e(TAG, "File write failed: " + e.toString());
        }
    }

    public void close() {
        if (outputStreamWriter == null) {
            return;
        }
        try {
            outputStreamWriter.close();
        } catch (IOException e) {
            WorkoutLog.e(TAG, "File close failed: " + e.toString());
        }
    }
}
