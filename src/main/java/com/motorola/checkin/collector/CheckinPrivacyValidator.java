/*
 * Decides whether data collection is allowed by combining a Motorola system setting, read through
 * reflection, with a boolean in the app's MotoPlusPref shared preferences. validate returns true
 * only when the setting is not 0 and the GenericPrivacyCfg preference is true. When the setting
 * class or method cannot be found, getInt returns the -1 default, which counts as not disabled, so
 * the preference alone decides. MotorolaSettings resolves the reflected method once and keeps it
 * in static fields.
 */
package com.motorola.checkin.collector;

import android.content.ContentResolver;
import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class validates whether the data collection is enabled or not.<br>
 * The Motorola setting is read through reflection by the internal class MotorolaSettings,
 * then the privacy flag in the MotoPlusPref preferences is checked.
 */
public class CheckinPrivacyValidator {
    
    public static boolean validate(Context context) {
        boolean result = false;
        
        final String MOTOROLA_HELP_IMPROVE_PRODUCTS = "privacy_help_improve_products";
        final String MOTO_PLUS_PREF = "MotoPlusPref";
        final String GENERIC_PRIVACY_CFG = "GenericPrivacyCfg";
        
        final int DISABLED = 0;
        
        // -1 is returned when the setting is not available
        int settingsValue = MotorolaSettings.getInt(context.getApplicationContext().getContentResolver(), MOTOROLA_HELP_IMPROVE_PRODUCTS, -1);

        // Examples: setting 0 gives false whatever the preference; setting 1 or -1 returns the
        // stored preference, which is false when it was never written.
        if (settingsValue != DISABLED) {
            result = context.getApplicationContext().getSharedPreferences(
                    MOTO_PLUS_PREF, Context.MODE_PRIVATE).getBoolean(
                            GENERIC_PRIVACY_CFG, false);
        }

        return result;
    }
    
    /**
     * Reflection-based access to the MotorolaSettings API.
     */
    public static class MotorolaSettings {
            private static Class<?> mMotorolaSettingsClass;
            private static Method mGetInt;
            private static boolean mReflectionInitialized;

            /**
             * Performs the lookup at most once per process; the finally block marks it done even
             * when the class or method is missing, so later calls do not retry and mGetInt stays
             * null.
             */
            private synchronized static void initReflected() {
                if (!mReflectionInitialized) {
                    try {
                        mMotorolaSettingsClass = Class.forName("com.motorola.android.provider.MotorolaSettings");
                        mGetInt = mMotorolaSettingsClass.getMethod("getInt", ContentResolver.class, String.class,
                                        int.class);
                    } catch (ClassNotFoundException e1) {
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } finally {
                        mReflectionInitialized = true;
                    }
                }
            }

            public static int getInt(ContentResolver cr, String name, int def) {
                initReflected();
                try {
                    if (mGetInt != null) {
                        // Any invoke failure leaves def unchanged, so the caller's default is
                        // returned.
                        def = (Integer) mGetInt.invoke(null, cr, name, def);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                return def;
            }

    }
}
