// Stand-in for the vendor's account sign-in service (not served here): the account is the first Android account of type ACCOUNT_TYPE, if one was added through AccountManager.
package com.motorola.ccc.sso.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class MotoAccountManager {
    public static final String ACCOUNT_TYPE = "com.motorola.ccc.sso";

    public interface AccountChangeListener {
        void onAccountCreated(String userId);

        void onAccountAuthChanged(String userId, boolean authenticated);

        void onAccountRemoved(String userId);

        void onAppAccountRemoved(String accountName);
    }

    private static MotoAccountManager sInstance;

    private final Context mContext;
    private final List<AccountChangeListener> mListeners = new ArrayList<AccountChangeListener>();
    private String mLastUserId;

    private MotoAccountManager(Context context) {
        mContext = context;
    }

    public static synchronized MotoAccountManager get(Context context) {
        if (sInstance == null) {
            sInstance = new MotoAccountManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /** @return the account, or null when none is signed in */
    public MotoAccount getAccount() {
        Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length == 0 ? null : new MotoAccount(mContext, accounts[0]);
    }

    public synchronized void addAccountChangeListener(AccountChangeListener listener) {
        if (mListeners.isEmpty()) {
            mLastUserId = userId();
            AccountManager.get(mContext).addOnAccountsUpdatedListener(new OnAccountsUpdateListener() {
                @Override
                public void onAccountsUpdated(Account[] accounts) {
                    accountsChanged();
                }
            }, null, false);
        }
        mListeners.add(listener);
    }

    private String userId() {
        MotoAccount account = getAccount();
        try {
            return account == null ? null : account.getUserId();
        } catch (AccountNotFoundException e) {
            return null;
        }
    }

    private synchronized void accountsChanged() {
        String userId = userId();
        if (mLastUserId != null && !mLastUserId.equals(userId)) {
            for (AccountChangeListener l : mListeners) {
                l.onAccountRemoved(mLastUserId);
            }
        }
        if (userId != null && !userId.equals(mLastUserId)) {
            for (AccountChangeListener l : mListeners) {
                l.onAccountCreated(userId);
            }
        }
        mLastUserId = userId;
    }

    public Intent newAccountSettingsIntent() {
        return new Intent(Settings.ACTION_SYNC_SETTINGS)
                .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { ACCOUNT_TYPE });
    }

    public Intent newCreateAccountIntent(MotoAccount.Provider provider, String login, boolean unusedFlag) {
        return new Intent(Settings.ACTION_ADD_ACCOUNT)
                .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { ACCOUNT_TYPE });
    }

    public synchronized void onAppAccountRemoved(String login) {
        for (AccountChangeListener l : mListeners) {
            l.onAppAccountRemoved(login);
        }
    }
}
