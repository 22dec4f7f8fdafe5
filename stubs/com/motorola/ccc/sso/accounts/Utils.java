// Stand-in for the vendor's account library helpers (not served here): its private preferences.
package com.motorola.ccc.sso.accounts;

import android.content.Context;

public class Utils {

    public static class Prefs {
        private static final String NAME = "sso_accounts";

        public static String getValue(Context context, String key, String defValue) {
            return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defValue);
        }

        public static void setValue(Context context, String key, String value) {
            context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
        }

        public static void removeValue(Context context, String key) {
            context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().remove(key).apply();
        }
    }
}
