// Stand-in for Google Play services' ListSubscriptionsResult (not served here).
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Subscription;

import java.util.List;

/**
 * Holds only the given subscription list, with no status, unlike the Play services class, which
 * also reports a status.
 */
public class ListSubscriptionsResult {
    private final List<Subscription> mSubscriptions;

    public ListSubscriptionsResult(List<Subscription> subscriptions) {
        mSubscriptions = subscriptions;
    }

    public List<Subscription> getSubscriptions() {
        return mSubscriptions;
    }
}
