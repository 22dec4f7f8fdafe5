package com.motorola.omni.fitness;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Class for Store the data in text file
 *
 */
public class FileStore {
    private static final String TAG = FileStore.class.getSimpleName();
    private String fileName;
    private OutputStreamWriter outputStreamWriter;

    /**
     * Opens the app-private file and replaces any earlier content. A failure is only logged, which
     * leaves the writer null.
     */
    public FileStore(Context context, String name) {
        fileName = name;
        try {
            outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName,
                    Context.MODE_PRIVATE));
        } catch (IOException e) {
            WorkoutLog.e(TAG, "File create failed: " + e.toString());
        }
    }

    /**
     * Errors are logged, not thrown. Text may stay buffered until close() flushes it.
     */
    public void write(String data) {
        try {
            outputStreamWriter.write(data);
        } catch (IOException e) {
            WorkoutLog.e(TAG, "File write failed: " + e.toString());
        }
    }

    public void close() {
        try {
            outputStreamWriter.close();
        } catch (IOException e) {
            WorkoutLog.e(TAG, "File close failed: " + e.toString());
        }
    }
}
