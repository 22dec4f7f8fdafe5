package com.motorola.ccc.sso.accounts;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.ccc.util.StringUtils;

/** Use this class to access the global (app-based) MotoAccount for this device.
 */
public final class AppMotoAccount {
    
    private static Context sContext;
    private static MotoAccount sAccount;

    /** Thrown when the context or the account is not available. */
    public static class NotInitializedException extends RuntimeException {
        private NotInitializedException(String message) {
            super(message);
        }
    }

    /** Takes the app account of MotoAccountManager and stores its login; without one, the
     * stored account data is cleaned up.
     */
    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
        sAccount = MotoAccountManager.get(sContext).getAccount();
        try {
            if (sAccount == null) {
                throw new AccountNotFoundException();
            }
            Utils.Prefs.setValue(sContext, "app:login", sAccount.getLogin());
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        }
    }

    private static void assertNotInitialized() throws NotInitializedException {
        if (sContext == null) {
            throw new NotInitializedException("init() must be called before using this method");
        }
    }
    
    private static synchronized MotoAccount getAccount() throws NotInitializedException {
        assertNotInitialized();
        
        if (sAccount == null) {
            throw new NotInitializedException("account is null");
        }
        
        return sAccount;
    }
    
    private static synchronized void handleAccountNotFound() {
        if (sContext == null) {
            throw new IllegalStateException("context must not be null");
        }
        sAccount = null;
        
        // reset the stored app login
        String login = Utils.Prefs.getValue(sContext, "app:login", null);
        if (!TextUtils.isEmpty(login)) {
            Utils.Prefs.removeValue(sContext, "app:login");
            Log.i("AppMotAcct", "removed: " + StringUtils.obfuscate(login));
            
            MotoAccountManager.get(sContext).onAppAccountRemoved(login);
        }
    }
    
    /** Does the account exist on the client side?
     * 
     * If the account doesn't exist, the stored account data is cleaned up
     * and false is returned.
     */
    public static boolean exists() {
        try {
            MotoAccount account = getAccount();
            if (!account.exists()) {
                throw new AccountNotFoundException();
            }
            
            return true;
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        } catch (NotInitializedException e) {
            // return false
        }
        
        return false;
    }
    
    /** Returns the userId, or null if it is not available.
     */
    public static String getUserId() {
        try {
            MotoAccount account = getAccount();
            
            return account.getUserId();
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        } catch (NotInitializedException e) {
            // return null
        }
        
        return null;
    }
    
    
    /** Gets the Moto authentication token.
     * 
     * Use exists() to find out if the account exists. 
     * 
     * @throws AccountAuthException if a problem occurs getting the token
     * @return the authentication token
     *  
     */
    public static String getMotoAuthToken() throws AccountAuthException {
        try {
            MotoAccount account = getAccount();
            
            return account.getMotoAuthToken();
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        } catch (NotInitializedException e) {
            // throw exception
        }
        
        throw new AccountAuthException(AccountAuthException.AuthError.AppAccountNotFound);
    }

    /** Gets the authentication token for the app provider of the motoaccount
     * 
     * Use exists() to find out if the account exists. 
     * 
     * @throws AccountAuthException if a problem occurs getting the token
     * @return the authentication token
     *  
     */
    public static String getProviderAuthToken() throws AccountAuthException {
        try {
            MotoAccount account = getAccount();
            
            return account.getProviderAuthToken();
        } catch (AccountNotFoundException e) {
            handleAccountNotFound();
        } catch (NotInitializedException e) {
            // throw exception
        }
        
        throw new AccountAuthException(AccountAuthException.AuthError.AppAccountNotFound);
    }

    
}
