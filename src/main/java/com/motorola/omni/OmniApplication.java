package com.motorola.omni;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.motorola.ccc.sso.accounts.AppMotoAccount;
import com.motorola.omni.thirdparty.NetworkChangeReceiver;

/**
 * Holds the connectivity receiver that keeps an auto restore going across network changes.
 */
public class OmniApplication extends Application {
    private NetworkChangeReceiver mNetworkChangeReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        AppMotoAccount.init(this); // the push client's account, in each process of the app
    }

    public void registerReceiver() {
        if (mNetworkChangeReceiver == null) {
            mNetworkChangeReceiver = new NetworkChangeReceiver();
            registerReceiver(mNetworkChangeReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void unregisterReceiver() {
        if (mNetworkChangeReceiver != null) {
            unregisterReceiver(mNetworkChangeReceiver);
            mNetworkChangeReceiver = null;
        }
    }
}
