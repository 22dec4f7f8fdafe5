/*
 * Builds the device description for a check-in upload as two JSON object strings. One holds build
 * and hardware identifiers, the other model, carrier and locale properties, both read from Build
 * fields and BSUtils.
 */
package com.motorola.checkin.collector;

import android.content.Context;
import android.os.Build;

import com.motorola.checkin.api.ICheckinMetaDataBuilder;
import com.motorola.checkin.util.BSUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckinMetaDataBuilder implements ICheckinMetaDataBuilder {
    private final Context mContext;

    public CheckinMetaDataBuilder(Context context) {
        mContext = context;
    }

    @Override
    public String buildDeviceInfo() {
        // A JSONException from any put drops the whole object, and the method returns null rather
        // than a partial object.
        try {
            JSONObject info = new JSONObject();
            // Carries the same value that getSwVersion returns, which CheckinConfig also reads.
            info.put("blurVersion", getSwVersion());
            info.put("barcode", BSUtils.readBarcode());
            info.put("hardware", BSUtils.getHardwareType());
            info.put("hardwareRevision", BSUtils.getHardwareRevision());
            info.put("bootDevice", BSUtils.getBootDevice());
            info.put("swChecksum", BSUtils.getSWChksum());
            info.put("fingerprint", Build.FINGERPRINT);
            return info.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String buildDeviceProperties() {
        try {
            JSONObject props = new JSONObject();
            props.put("manufacturer", Build.MANUFACTURER);
            props.put("model", Build.MODEL);
            props.put("device", Build.DEVICE);
            props.put("carrier", BSUtils.getCarrier());
            props.put("country", BSUtils.getCountry());
            props.put("language", BSUtils.getLanguage());
            // This is the only reading that needs the Context held by mContext.
            props.put("userLanguage", BSUtils.getUserLanguage(mContext));
            return props.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String getSwVersion() {
        // Delegates on every call, with no caching here.
        return BSUtils.getBlurVersion();
    }
}
