// Stand-in for the vendor's account sign-in service (not served here): no token could be had.
package com.motorola.ccc.sso.accounts;

public class AccountAuthException extends Exception {

    public enum AuthError {
        AppAccountNotFound
    }

    public AccountAuthException(AuthError error) {
        super(error.name());
    }
}
