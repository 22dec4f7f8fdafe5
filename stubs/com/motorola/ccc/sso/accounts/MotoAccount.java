// Stand-in for the vendor's signed-in account (not served here): an Android account of MotoAccountManager.ACCOUNT_TYPE; user id, user name and tokens are its user data and cached auth tokens.
package com.motorola.ccc.sso.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.Arrays;

public class MotoAccount {

    public enum Provider {
        Google
    }

    private final AccountManager mManager;
    private final Account mAccount;

    MotoAccount(Context context, Account account) {
        mManager = AccountManager.get(context);
        mAccount = account;
    }

    public boolean exists() {
        return Arrays.asList(mManager.getAccountsByType(mAccount.type)).contains(mAccount);
    }

    private Account account() throws AccountNotFoundException {
        if (!exists()) {
            throw new AccountNotFoundException();
        }
        return mAccount;
    }

    public String getLogin() throws AccountNotFoundException {
        return account().name;
    }

    public String getUserName() throws AccountNotFoundException {
        return mManager.getUserData(account(), "userName");
    }

    public String getUserId() throws AccountNotFoundException {
        return mManager.getUserData(account(), "userId");
    }

    public String getMotoAuthToken() throws AccountNotFoundException {
        return mManager.peekAuthToken(account(), "moto");
    }

    public String getProviderAuthToken() throws AccountNotFoundException {
        return mManager.peekAuthToken(account(), "provider");
    }
}
