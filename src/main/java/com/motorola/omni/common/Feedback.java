/*
 * Static helpers that write a byte array to a file and read a whole file into a String. Both
 * report failure by return value, false or null, never by exception. Streams are closed in finally
 * blocks, and errors raised by close are swallowed.
 */
package com.motorola.omni.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Feedback {

    public static final class FileUtils {
        /**
         * Truncates an existing file, since FileOutputStream opens without append. Returns true
         * only when open, write and flush all succeed.
         */
        public static boolean writeFile(File file, byte[] data) {
            boolean result = false;
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(file);
                os.write(data);
                os.flush();
            } catch (FileNotFoundException e) {
                // The finally block still runs before this return; closeSilently skips the null
                // stream left when the open failed.
                return result;
            } catch (IOException e) {
                return result;
            } finally {
                closeSilently(os);
            }

            return true;
        }

        /**
         * Reads in 4096-byte chunks and decodes with the platform default charset. An empty file
         * gives "", while a missing or unreadable file gives null.
         */
        public static String readFile(File file) {
            String result = null;
            FileInputStream fileInputStream = null;
            byte[] buffer = new byte[4096];
            int n;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();

            try {
                fileInputStream = new FileInputStream(file);
                while ((n = fileInputStream.read(buffer)) != -1) {
                    buf.write(buffer, 0, n);
                }
                result = buf.toString();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                closeSilently(fileInputStream);
            }
            return result;
        }

        /**
         * Accepts null, and ignores failures from close, so it can run unchecked in finally
         * blocks.
         */
        public static void closeSilently(InputStream inputStream) {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e2) {
                // Ignore
            }
        }

        public static void closeSilently(OutputStream outputStream) {
            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException e2) {
                // Ignore
            }
        }
    }
}
