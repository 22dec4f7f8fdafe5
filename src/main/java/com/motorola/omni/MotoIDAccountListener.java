package com.motorola.omni;

import android.content.Context;
import android.content.SharedPreferences;

import com.motorola.ccc.sso.accounts.MotoAccountManager;

/**
 * A new or removed account is reconciled by AccountReconcileService; removal also turns off
 * generic privacy. The other callbacks do nothing.
 */
public class MotoIDAccountListener implements MotoAccountManager.AccountChangeListener {
    public static final String TAG = MotoIDAccountListener.class.getSimpleName();

    private Context mContext;

    public MotoIDAccountListener(Context c) {
        mContext = c;
    }

    /**
     * The flag is written to the private MotoPlusPref preferences. apply() returns before the disk
     * write finishes.
     */
    private static void setupCheckinCfg(Context context, String cfgName, boolean enable) {
        SharedPreferences prefs = context.getSharedPreferences("MotoPlusPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(cfgName, enable);
        
        editor.apply();
    }
    
    @Override
    public void onAccountCreated(String userId) {
        AccountReconcileService.OnMotoIdChanged(mContext);
    }

    @Override
    public void onAccountAuthChanged(String userId, boolean authenticated) {
    }

    @Override
    public void onAccountRemoved(String userId) {
        // disable generic privacy if MotoId is removed
        setupCheckinCfg(mContext, "GenericPrivacyCfg", false);
        AccountReconcileService.OnMotoIdChanged(mContext);
    }

    @Override
    public void onAppAccountRemoved(String accountName) {
    }
}
