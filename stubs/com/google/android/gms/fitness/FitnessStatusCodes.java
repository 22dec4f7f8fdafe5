// Stand-in for Google Play services' FitnessStatusCodes (not served here).
package com.google.android.gms.fitness;

public class FitnessStatusCodes {
    public static final int SUCCESS_ALREADY_SUBSCRIBED = -5001;
}
