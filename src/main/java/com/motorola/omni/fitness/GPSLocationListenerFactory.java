/*
 * Picks the location listener singleton by product region: China products get
 * SogouLocationListener, all others GPSLocationListener, with createNew passed through. The return
 * type is Object, so callers must cast.
 */
package com.motorola.omni.fitness;

import android.content.Context;

import com.motorola.omni.Utils;
import com.motorola.omni.fitness.china.SogouLocationListener;

public class GPSLocationListenerFactory {
    private static final String TAG = GPSLocationListenerFactory.class.getName();

    public static Object geLocationInstance(boolean createNew, Context context) {
        if (Utils.isChinaProduct(context)) {
            return SogouLocationListener.getInstance(createNew, context);
        } else {
            return GPSLocationListener.getInstance(createNew, context);
        }
    }
}
