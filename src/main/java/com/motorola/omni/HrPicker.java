/*
 * Shows a two-item round list, and a tap starts the chosen entry's intent and closes the picker.
 * prepareData fills hrPickerEntryList, and the adapter reads that same list, so list order is both
 * display order and the position onClick indexes.
 */
package com.motorola.omni;

import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;

import java.util.ArrayList;

public class HrPicker extends PermissionsCompliantActivity implements WearableListView.ClickListener {
    ArrayList<HrPickerEntry> hrPickerEntryList = new ArrayList<HrPickerEntry>();

    private WearableListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hr_picker);
        mList = (WearableListView) findViewById(R.id.hr_picker);
        // Must run before the adapter is built, which reads the list it is given.
        prepareData();
        HrPickerAdapter hradp = new HrPickerAdapter(this, hrPickerEntryList);
        mList.setAdapter(hradp);
        mList.setClickListener(this);
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        // The tapped row's position indexes the entry list directly. finish removes the picker so
        // back does not return to it.
        startActivity(hrPickerEntryList.get(viewHolder.getPosition()).mIntent);
        finish();
    }

    @Override
    public void onTopEmptyRegionClick() {}

    /**
     * Both entries target MainActivity and differ only in the action string, icon and label.
     */
    public void prepareData() {
        Intent intent = new Intent();
        intent.setAction(".HealthActivity");
        intent.setClass(this, MainActivity.class);
        hrPickerEntryList.add(new HrPickerEntry(R.drawable.complication_hr_data_24_round,
                R.string.fitness, intent));

        Intent intent1 = new Intent();
        intent1.setAction(".HeartRateActivity");
        intent1.setClass(this, MainActivity.class);
        hrPickerEntryList.add(new HrPickerEntry(R.drawable.complication_heart_rate,
                R.string.twenty_four_hour, intent1));
    }

    /**
     * Holds drawable and string resource ids plus the intent to start.
     */
    public static class HrPickerEntry {
        int mIcon;
        int mText;
        Intent mIntent;

        HrPickerEntry(int icon, int text, Intent i) {
            mIcon = icon;
            mText = text;
            mIntent = i;
        }
    }
}
