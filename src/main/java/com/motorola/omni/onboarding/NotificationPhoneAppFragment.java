/*
 * Inflates one onboarding page and makes its notification text clickable. When Utils reports both
 * a China product and an Android phone, a tap opens the DownloadPhoneApp screen. Otherwise it
 * starts a LAUNCH_PLAY_STORE_ACTION intent aimed at the com.google.android.wearable.app package,
 * passing this app's package name.
 */
package com.motorola.omni.onboarding;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.omni.DownloadPhoneApp;
import com.motorola.omni.R;
import com.motorola.omni.Utils;

public class NotificationPhoneAppFragment extends Fragment{

    public NotificationPhoneAppFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_notification_phone_app, container, false);

        final TextView txtView = (TextView) rootView.findViewById(R.id.notification_text);
        txtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the fragment is detached, getActivity() returns null, so a late tap does
                // nothing instead of building intents with a null context.
                if (getActivity() != null) {
                    Context context = getActivity();
                    // Both checks must be true for the in-app download screen. Any other
                    // combination, for example a China product on a non-Android phone, takes the
                    // store action below.
                    if (Utils.isChinaProduct(context) == true
                            && Utils.isPhoneOsAndroid(context) == true) {
                        Intent i = new Intent(context, DownloadPhoneApp.class);
                        startActivity(i);
                    } else {
                        Intent launchAction =
                                new Intent("com.google.android.clockwork.home.LAUNCH_PLAY_STORE_ACTION");
                        // setPackage limits the intent to that one package, so no other app can
                        // handle the action.
                        launchAction.setPackage("com.google.android.wearable.app");
                        // The package_name extra tells the receiving app which package to act on,
                        // here this app's own.
                        launchAction.putExtra("package_name", context.getPackageName());
                        startActivity(launchAction);
                    }
                }
            }
        });

        return rootView;
    }
}
