// Stand-in for the Under Armour SDK's User (not served here): the signed-in user; with no service to ask, its profile (display name) is unknown (null).
package com.ua.sdk.user;

public class User {
    public String getDisplayName() {
        return null;
    }
}
