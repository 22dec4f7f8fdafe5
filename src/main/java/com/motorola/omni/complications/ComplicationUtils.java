/*
 * Asks the system to refresh one complication, named by an intent's complicationId and
 * complicationProvider extras, by mapping the provider code to the matching provider service.
 */
package com.motorola.omni.complications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.wearable.complications.ProviderUpdateRequester;

public class ComplicationUtils {
    private static final String TAG = ComplicationUtils.class.getSimpleName();

    public static void updateComplication(Context context, Intent intent) {
        int complicationId = intent.getIntExtra("complicationId", 0);
        int complicationProvider = intent.getIntExtra("complicationProvider", 0);

        // Both extras default to 0 when absent, and 0 in either one means nothing is requested.
        if (complicationId != 0 && complicationProvider != 0) {
            ProviderUpdateRequester providerUpdateRequester = null;
            ComponentName providerComponentName = null;

            // 1 = steps, 2 = calories, 3 = healthy minutes
            switch (complicationProvider) {
                case 1:
                    providerComponentName = new ComponentName(context, StepsComplicationProvider.class);
                    break;
                case 2:
                    providerComponentName = new ComponentName(context, CalorieComplicationProvider.class);
                    break;
                case 3:
                    providerComponentName = new ComponentName(context, HealthyMinutesComplicationProvider.class);
                    break;
                default:
                    break;
            }

            // An unknown provider code leaves the component null and is ignored. Otherwise the
            // requester makes the system call onComplicationUpdate on that provider for the given
            // id.
            if (providerComponentName != null) {
                providerUpdateRequester = new ProviderUpdateRequester(context, providerComponentName);
                providerUpdateRequester.requestUpdate(complicationId);
            }
        }
    }
}
