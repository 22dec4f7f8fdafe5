// Stand-in for the vendor's account sign-in service (not served here): the signed-in account is gone.
package com.motorola.ccc.sso.accounts;

public class AccountNotFoundException extends Exception {
    public AccountNotFoundException() {
        super("account not found");
    }
}
