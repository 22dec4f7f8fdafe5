/*
 * Stores the speed calibration table as a serialized long array in the app-private file pse.txt,
 * and converts speeds and frequencies to the integer hundredths that index the table. readPSETable
 * and writePSETable each handle a whole table; callers hold it in memory between them.
 */
package com.motorola.omni.fitness;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.DecimalFormat;

public class PSEUtil {

    private static DecimalFormat twoDForm = new DecimalFormat("#.##");
    private static final String TAG = PSEUtil.class.getSimpleName();

    static void printTable(long[] calibTable) {
        int sizeMinus1 = calibTable.length - 1;
        int numLines = 0;
        String newString = "";
        for (int i = 0; i < sizeMinus1; i++) {
            if (calibTable[i] != 0) {
                if (numLines % 20 == 0) {
                    newString = "";
                }
                newString += "[ ";
                newString += (i);
                newString += ("] = ");
                newString += (calibTable[i]);
                newString += (", ");
                numLines++;
            }
        }
    }

    /**
     * Starts from a zeroed table of 381600 entries, 159 frequency rows × 800 speed bins × 3
     * columns. The zeroed table is returned when the file is absent or a read step throws, since
     * the assignment from readObject then never happens. A stored array of another length is
     * returned as is.
     */
    public static long[] readPSETable(Context context) {
        long[] calibTable = new long[381600];
        ObjectInputStream objectIn = null;
        File dir = context.getFilesDir();
        File file = new File(dir, "pse.txt");
        if (file.exists()) {
            FileInputStream fileIn = null;
            try {
            fileIn = context.openFileInput("pse.txt");

                objectIn = new ObjectInputStream(new BufferedInputStream(fileIn));
                calibTable = (long[]) objectIn.readObject();
                printTable(calibTable);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (fileIn != null) {
                    try {
                        fileIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return calibTable;
    }

    /**
     * Returns false for a null table or when an existing file can't be deleted; otherwise the old
     * file is removed before the new one is written.
     */
    public static boolean writePSETable(Context context, long[] table) {
        if (table != null) {
            ObjectOutputStream objectOut = null;
            boolean written = false;
            File dir = context.getFilesDir();
            File file = new File(dir, "pse.txt");
            if (file.exists()) {
                if (!context.deleteFile("pse.txt")) {
                    return false;
                }

            }
            try {
                FileOutputStream fileOut = context.openFileOutput("pse.txt", Context.MODE_PRIVATE);
                objectOut = new ObjectOutputStream(new BufferedOutputStream(fileOut));
                printTable(table);
                objectOut.writeObject(table);
                written = true;
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // A return in finally replaces the one in try, so the result reports whether
                // both the write and close, which flushes the buffer, succeeded.
                if (objectOut != null) {
                    try {
                        objectOut.close();
                        return written;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds 0.005 and truncates after scaling by 100, so positive inputs round to hundredths: 1.234
     * gives 123 and 1.236 gives 124. Negative inputs truncate toward zero, e.g. -0.5 gives -49.
     */
    public static int formatDouble( double inputDoubleVariable) {
        double doubleHundreds = inputDoubleVariable + 0.005;
        doubleHundreds = doubleHundreds*100;
        int j = (int)doubleHundreds;
        return j;
    }
}
