/*
 * Reacts to account changes and ID changes on the service's worker thread. The two static helpers
 * start the service with an action string, and onHandleIntent dispatches on that string. An
 * account change may clear a stored upload account that is no longer on the device. An ID change
 * either turns off uploads and removes restored data or re-enables cloud sync.
 */
package com.motorola.omni;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class AccountReconcileService extends IntentService {

    public AccountReconcileService() {
        super("AccountReconcileService");
    }

    public static void OnAccountsChanged(Context context) {
        Intent intent = new Intent(context, AccountReconcileService.class);
        intent.setAction("ACCOUNTS_CHANGED");
        context.startService(intent);
    }

    public static void OnMotoIdChanged(Context context) {
        Intent intent = new Intent(context, AccountReconcileService.class);
        intent.setAction("MOTO_ID_CHANGED");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Context context = getApplicationContext();

            // Intents with any other action are ignored.
            if ("ACCOUNTS_CHANGED".equals(intent.getAction())) {
                handleAccountsChanged();
            } else if ("MOTO_ID_CHANGED".equals(intent.getAction())) {

                String motoId = RestoreService.getMotoId(context);
                // A null or empty ID turns uploads off, resets the upload time preference and
                // deletes restored user data; otherwise sync is re-enabled only when uploads are
                // on.
                if ((motoId == null) || motoId.isEmpty()) {
                    UploaderService.configureUploads(context, false, false);
                    CloudUtils.resetUploadTimePref(context);
                    RestoreService.deleteUserRestoredData(context);
                } else if (SettingsManager.getInstance().isUploadOn(context)) {
                    CloudUtils.enableCloudSync(context, true);
                }

            }
        }
    }

    private void handleAccountsChanged() {
        checkForGoogleFit();
    }

    private void checkForGoogleFit() {
        Context context = getApplicationContext();
        SettingsManager sm = SettingsManager.getInstance();
        // Nothing to check unless this upload is enabled and an account name is stored.
        if (!sm.isGoogleFitUploadEnabled(context) ||
            TextUtils.isEmpty(sm.getSettingGoogleFitUploadAccount(context))) {
            return;
        }

        AccountManager am = AccountManager.get(context);

        Account[] accounts;
        accounts = am.getAccountsByType("com.google");

        String googleFitAccount = sm.getSettingGoogleFitUploadAccount(context);
        boolean isGoogleFitResetNeeded = true;

        // Names must match exactly among device accounts of type com.google; e.g. stored name A
        // with only B on the device leaves the flag true, so the upload is turned off in both
        // settings and the stored account is cleared.
        for (Account account : accounts) {
            if (account.name.equals(googleFitAccount)) {
                isGoogleFitResetNeeded = false;
                break;
            }
        }

        if (isGoogleFitResetNeeded) {
            sm.persistGoogleFitUploadEnabled(context, false);
            sm.setGoogleFitUploadEnabled(context, false);
            sm.setSettingGoogleFitUploadAccount(context, "");
        }

    }
}
