/*
 * Receives the CHECKIN_V1 broadcast, decodes its "CheckInDataMap" byte extra into a wearable
 * DataMap and, depending on the map's "checkinDataType" string, writes either one event row or up
 * to three property rows through the checkin content provider. The work runs on a separate thread
 * that onReceive joins before returning, so the broadcast is not finished until the writes
 * complete. The receiving context is kept in mContext for the worker methods, which read it from
 * that thread.
 */
package com.motorola.checkin.collector;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.wearable.DataMap;
import com.motorola.checkin.api.Checkin;

/**
 * Receives checkin data maps and stores the contained events or properties.
 */

public class CheckinDataHandler extends BroadcastReceiver {

    private static final String TAG = "CWCheckin";
    private Context mContext;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // Intents without an action are logged as errors; any action other than CHECKIN_V1 is
        // ignored without a log.
        if (TextUtils.isEmpty(action)) {
            Log.e(TAG, "Invalid action of intent received!");
            
            return;
        }

        if ("com.motorola.motobody.APPS.CHECKIN_V1".equals(action)) {
            // Set before the thread starts, so the worker sees this call's context.
            mContext = context;
            final byte[] byteArray = intent.getByteArrayExtra("CheckInDataMap");
            final DataMap dataMap = DataMap.fromByteArray(byteArray);
            // Maps without a data type are dropped; a type other than "events" or "properties"
            // still starts a thread that does nothing.
            if (!dataMap.containsKey("checkinDataType")) {
                
                return;
            }
            final String checkinDataType = dataMap.getString("checkinDataType");
            Thread doWorkThread = new Thread() {
                public void run() {
                    if ("events".equals(checkinDataType)) {
                        onCheckinEventReceived(dataMap);
                    }
                    else if("properties".equals(checkinDataType)) {
                        onCheckinPropertiesReceived(dataMap);
                    }
                }
            };
            doWorkThread.start();
            try {
                // Blocks onReceive until the worker finishes; if interrupted, it logs and returns
                // without waiting further.
                doWorkThread.join();
            } catch(InterruptedException e) {
                Log.e(TAG, "CheckinDataHandler: Exception occurs while handle Checkin data: " + e);
            }
        }
    }
    
    /**
     * Each tag is copied only when its key, the enum constant's name, is present; absent keys
     * leave the stored property untouched.
     */
    private void onCheckinPropertiesReceived(DataMap dataMap) {
        //save SW_VERSION properties
        if (dataMap.containsKey(Checkin.Properties.Tag.SW_VERSION.name())) {
            String value = dataMap.getString(Checkin.Properties.Tag.SW_VERSION.name());
            Checkin.setProperty(mContext.getContentResolver(), Checkin.Properties.Tag.SW_VERSION, value);
        }
        //save DEVICE_PROPERTIES properties
        if (dataMap.containsKey(Checkin.Properties.Tag.DEVICE_PROPERTIES.name())) {
            String value = dataMap.getString(Checkin.Properties.Tag.DEVICE_PROPERTIES.name());
            Checkin.setProperty(mContext.getContentResolver(), Checkin.Properties.Tag.DEVICE_PROPERTIES, value);
        }
        //save DEVICE_INFO properties
        if (dataMap.containsKey(Checkin.Properties.Tag.DEVICE_INFO.name())) {
            String value = dataMap.getString(Checkin.Properties.Tag.DEVICE_INFO.name());
            Checkin.setProperty(mContext.getContentResolver(), Checkin.Properties.Tag.DEVICE_INFO, value);
        }
    }
    
    /**
     * Writes the map's date and an empty name alongside tag and value, fields the Checkin.logEvent
     * helpers do not set.
     */
    private void onCheckinEventReceived(DataMap dataMap) {        
        String tagLabel = dataMap.getString("tag");
        String value = dataMap.getString("value");
        long timestamp = dataMap.getLong("date");
        
        try{
            final Uri.Builder b = Checkin.Events.CONTENT_URI
                    .buildUpon();
            // Fixed to eventTags, the same default table Checkin.logEvent uses.
            b.appendQueryParameter("tagType", "eventTags");

            final ContentValues contentValues = new ContentValues();
            contentValues.put("tag", tagLabel);
            contentValues.put("name","");
            contentValues.put("value", value);
            contentValues.put("date", timestamp);
            mContext.getContentResolver().insert(b.build(),
                    contentValues);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Can't log event " + tagLabel + ": " + e);
        } catch (SQLException e) {
            Log.e(TAG, "Can't log event " + tagLabel, e);
        }
    }
}
