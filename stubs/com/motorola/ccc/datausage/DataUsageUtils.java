// Stand-in for the vendor's data-usage collector (not served here): checks in the device's mobile bytes since the last run, from TrafficStats.
package com.motorola.ccc.datausage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;

import com.motorola.checkin.api.Checkin;

public class DataUsageUtils {

    public static void checkinStats(Context context) {
        long rx = TrafficStats.getMobileRxBytes();
        long tx = TrafficStats.getMobileTxBytes();
        if (rx < 0 || tx < 0) {
            return; // not supported on this device
        }
        SharedPreferences prefs = context.getSharedPreferences("datausage", Context.MODE_PRIVATE);
        // the counters restart at boot
        long lastRx = Math.min(prefs.getLong("rx", 0), rx);
        long lastTx = Math.min(prefs.getLong("tx", 0), tx);
        prefs.edit().putLong("rx", rx).putLong("tx", tx).apply();
        Checkin.updateStats(context.getContentResolver(), Checkin.Stats.Tag.NETWORK_RX_MOBILE, 1, rx - lastRx);
        Checkin.updateStats(context.getContentResolver(), Checkin.Stats.Tag.NETWORK_TX_MOBILE, 1, tx - lastTx);
    }
}
