/*
 * Collects the software version, device properties and device info through CheckinMetaDataBuilder
 * and passes them as extras to PhoneSyncService as a "properties" check-in whenever
 * isVersionChanged reports a change. The isDaily flag only changes the "From" extra, and handle
 * reports success to its caller whether or not a service start was requested.
 */
package com.motorola.checkin.collector;

import android.content.Context;
import android.content.Intent;

import com.motorola.checkin.api.Checkin;
import com.motorola.checkin.api.ICheckinMetaDataBuilder;
import com.motorola.omni.PhoneSyncService;

public class CheckinVersionDetector {
    private Context mContext;

    @SuppressWarnings("unused")
    private CheckinVersionDetector() {
    }

    public CheckinVersionDetector(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Returns true in every case, so callers cannot tell from the result whether a check-in was
     * sent.
     */
    public boolean handle(boolean isDaily) {
        if (isVersionChanged()) {
            ICheckinMetaDataBuilder cmdb = new CheckinMetaDataBuilder(mContext);
            String sw_version = cmdb.getSwVersion();
            String dp = cmdb.buildDeviceProperties();
            String di = cmdb.buildDeviceInfo();

            // Each payload value is keyed by a Checkin.Properties.Tag constant name, so whatever
            // reads this intent must use the same names. The action and the "checkinDataType"
            // extra are what mark it as a properties check-in.
            Intent service = new Intent(mContext, PhoneSyncService.class);
            service.putExtra("checkinDataType", "properties");
            service.putExtra(Checkin.Properties.Tag.SW_VERSION.name(), sw_version);
            service.putExtra(Checkin.Properties.Tag.DEVICE_PROPERTIES.name(), dp);
            service.putExtra(Checkin.Properties.Tag.DEVICE_INFO.name(), di);
            service.putExtra("From", isDaily ? "Daily" : "Activation");
            service.setAction("com.motorola.omni.PhoneSyncService.Action.SyncCheckIn");
            mContext.startService(service);
        }
        return true;
    }

    // The stored and current versions are read but the version is always treated as changed.
    private boolean isVersionChanged() {
        CheckinSettings setting = CheckinSettings.getInstance(mContext);
        setting.getString("last_version");
        ICheckinMetaDataBuilder cmdb = new CheckinMetaDataBuilder(mContext);
        cmdb.getSwVersion();

        return true;
    }
}
