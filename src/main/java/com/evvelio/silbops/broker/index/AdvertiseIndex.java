package com.evvelio.silbops.broker.index;

import com.evvelio.silbops.model.Advertise;
import com.evvelio.silbops.model.Subscription;

/**
 * Advertisements per endpoint; a subscription is routed to the endpoints that advertised what it
 * constrains.
 */
public class AdvertiseIndex extends ScanIndex<Advertise, Subscription> {

    @Override
    protected boolean matches(Advertise advertise, Subscription subscription) {
        return subscription.match(advertise);
    }
}
