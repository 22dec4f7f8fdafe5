/*
 * Reads and writes string sets in SharedPreferences, using the native string-set calls while they
 * exist and otherwise one comma-joined string. getStringSet also turns a comma-joined value into a
 * native set when the API is available, so older stored data is upgraded on first read.
 */
package com.motorola.notification.client.util;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class SettingHelper {

    /**
     * Process-wide switch, flipped to false the first time a string-set call throws
     * NoSuchMethodError and never set back, so later calls go straight to the comma-string path.
     */
    static boolean apiSupportStringSet = true;

    public static Set<String> getStringSet(SharedPreferences pref, String key) {
        Set<String> results = null;
        if (apiSupportStringSet) {
            try {
                results = pref.getStringSet(key, null);
                if (results != null) {
                    return results;
                }
            } catch (NoSuchMethodError e) {
                apiSupportStringSet = false;
            } catch (ClassCastException e) {
                // Do nothing
            }
        }

        String values = null;
        try {
            values = pref.getString(key, null);
        } catch (ClassCastException e) {
            // A value of another type makes getString throw; the key is removed so the next read
            // starts clean, and this read returns null.
            Log.e("Notif-SettingHelper", "fail to read the preference, clear the data: " + e.getMessage());
            pref.edit().remove(key).apply();
        }

        if (values != null) {
            results = new HashSet<String>();
            // StringTokenizer skips empty tokens and the set drops duplicates, so "a,,b,a" yields
            // {a, b} and "" yields an empty set.
            StringTokenizer st = new StringTokenizer(values, ",");
            while (st.hasMoreTokens()) {
                results.add(st.nextToken());
            }
            if (apiSupportStringSet) {
                pref.edit().remove(key).apply();
                pref.edit().putStringSet(key, results).apply();
            }
        }
        return results;
    }

    public static void putStringSet(SharedPreferences pref, String key, Set<String> values) {
        if (apiSupportStringSet) {
            try {
                pref.edit().putStringSet(key, values).apply();
                return;
            } catch (NoSuchMethodError e) {
                apiSupportStringSet = false;
            }
        }
        pref.edit().putString(key, TextUtils.join(",", values)).apply();
    }
}
