/*
 * Starts this app's CheckinService when the checkin launch broadcast arrives, or when the
 * services-started broadcast arrives on a device CCEUtils reports as an old Moto device.
 */
package com.motorola.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.ccc.cce.CCEUtils;

public class StartupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The services-started action alone does not start the service; it also needs the
		// old-device check.
		if ("com.motorola.cce.Actions.CCE_LAUNCH_CW_CHECKIN".equals(intent
				.getAction())
				|| ("com.motorola.blur.service.blur.Actions.SERVICES_STARTED".equals(intent.getAction()) && CCEUtils
						.isOldMotoDevice(context))) {
			Intent checkinIntent = new Intent();
			String packageName = context.getPackageName();
			checkinIntent.setClassName(packageName,
					"com.motorola.checkin.uploader.CheckinService");

			context.startService(checkinIntent);
		}
	}
}
