/*
 * Wear complication provider that shows today's total calories, resting plus active, as short
 * text, long text or a ranged value. Activation and deactivation adjust the shared
 * WellnessDataManager's active-complication count and send screen on or off broadcasts. Each
 * update reads the manager's cached data and asks for a refresh under provider code 2 when that
 * data is missing or over a minute old. It also attaches a tap action that opens the calories
 * activity, with extras that ComplicationUtils can use to refresh this complication.
 */
package com.motorola.omni.complications;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;
import android.support.wearable.complications.ComplicationText;

import com.motorola.omni.R;
import com.motorola.omni.Utils;

import java.text.NumberFormat;

public class CalorieComplicationProvider extends ComplicationProviderService {
    @Override
    public void onComplicationActivated(
            int complicationId, int type, ComplicationManager complicationManager) {
        super.onComplicationActivated(complicationId, type, complicationManager);
        WellnessDataManager.getInstance(getApplicationContext()).incrementActiveComplicationsCount();
        WellnessDataManager.getInstance(getApplicationContext()).sendAppScreenOnBroadCast();
    }

    @Override
    public void onComplicationDeactivated(int complicationId) {
        super.onComplicationDeactivated(complicationId);
        WellnessDataManager.getInstance(getApplicationContext()).decrementActiveComplicationsCount();
        WellnessDataManager.getInstance(getApplicationContext()).sendAppScreenOffBroadCast();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onComplicationUpdate(int complicationId, int dataType,
            ComplicationManager complicationManager) {
        ComplicationData complicationData = null;

        // The timestamp action keeps each tap intent distinct from earlier ones. The id plus
        // provider code 2 are the extras ComplicationUtils.updateComplication reads to request a
        // refresh of this provider.
        Intent intentMain = new Intent();
        intentMain.setComponent(new ComponentName(getPackageName(), getPackageName() + ".CaloriesActivity"));
        intentMain.setAction(String.valueOf(System.currentTimeMillis()));
        intentMain.putExtra("complicationId", complicationId);
        intentMain.putExtra("complicationProvider", 2);
        intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingAppIntent = PendingIntent.getActivity(getApplicationContext(),
            201, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);


        // Uses default-locale grouping, e.g. 1800 may show as "1,800".
        NumberFormat nf = NumberFormat.getInstance();

        WellnessDataManager manager = WellnessDataManager.getInstance(getApplicationContext());
        long spanTime = System.currentTimeMillis() - manager.getLastReceivedTime();
        // With no data yet, the request is sent and TYPE_NO_DATA is shown until a later update.
        if (manager.getLastReceivedTime() == 0 || manager.getComplicationData() == null){
            manager.requestWellnessUpdate(complicationId, 2);
            complicationData = new ComplicationData.Builder(ComplicationData.TYPE_NO_DATA)
                .build();
        } else{
            // Stale but present data is still shown. E.g. data last received 90 s ago gives
            // spanTime 90000 > 60000, so a refresh is requested and the cached values are drawn
            // anyway.
            if (spanTime > 60000L){
                manager.requestWellnessUpdate(complicationId, 2);
            }

            ContentValues values = manager.getComplicationData();
            int dailyCalories = values.getAsInteger("calories");
            int dailyRMRCalories = values.getAsInteger("rmr_calories");

            // The shown value is resting plus active calories, e.g. 1500 + 300 = 1800.
            int totalDailyCalories = dailyRMRCalories + dailyCalories;
            int maxCalories = Utils.getMaxCalories(this);

            switch (dataType) {
            case ComplicationData.TYPE_SHORT_TEXT:

                complicationData = new ComplicationData.Builder(ComplicationData.TYPE_SHORT_TEXT)
                    .setShortText(ComplicationText.plainText(nf.format(totalDailyCalories)))
                    .setTapAction(pendingAppIntent)
                    .build();

                break;
            case ComplicationData.TYPE_LONG_TEXT:
                String label = getString(R.string.calories_label, nf.format(totalDailyCalories));

                complicationData = new ComplicationData.Builder(ComplicationData.TYPE_LONG_TEXT)
                    .setLongText(ComplicationText.plainText(label))
                    .setTapAction(pendingAppIntent)
                    .build();

                break;
            case ComplicationData.TYPE_RANGED_VALUE:
                // The max is the total plus the calorie goal, so a total of 1800 with a goal of
                // 500 shows 1800 of 2300.
                complicationData = new ComplicationData.Builder(ComplicationData.TYPE_RANGED_VALUE)
                    .setValue(totalDailyCalories)
                    .setMinValue(0)
                    .setMaxValue(totalDailyCalories + maxCalories)
                    .setIcon(Icon.createWithResource(this, R.drawable.calories_white))
                    .setShortText(ComplicationText.plainText(nf.format(totalDailyCalories)))
                    .setTapAction(pendingAppIntent)
                    .build();

                break;
            // Other types leave complicationData null, so nothing is pushed to the manager.
            default:
                break;
            }
        }

        if (complicationData != null){
            complicationManager.updateComplicationData(complicationId, complicationData);
        }
    }
}
