// Stand-in for Google Play services' FreezableUtils (not served here): copies a buffer into a list that outlives it.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class FreezableUtils {
    public static <T> ArrayList<T> freezeIterable(Iterable<T> iterable) {
        ArrayList<T> list = new ArrayList<T>();
        for (T t : iterable) {
            list.add(t);
        }
        return list;
    }
}
