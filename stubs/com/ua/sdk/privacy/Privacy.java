// Stand-in for the Under Armour SDK's Privacy (not served here).
package com.ua.sdk.privacy;

public class Privacy {
    public enum Level { PRIVATE }
}
