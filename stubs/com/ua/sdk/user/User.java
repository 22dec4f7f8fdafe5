// Stand-in for the Under Armour SDK's User (not served here): the signed-in user; with no service to ask for the profile, its display name is a plain one.
package com.ua.sdk.user;

public class User {
    public String getDisplayName() {
        return "Under Armour user";
    }
}
