package com.evvelio.silbops.broker.index;

import com.evvelio.silbops.model.Context;
import com.evvelio.silbops.model.Notification;
import com.evvelio.silbops.model.Subscription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Subscriptions per endpoint; a notification is routed to the endpoints holding a subscription it
 * matches. A subscription is filed under the first name it constrains, which a matching
 * notification must carry, so a notification scans only the subscriptions filed under its names.
 * The contexts are the ones the broker received, by id.
 */
public class SubscriptionIndex extends ScanIndex<Subscription, Notification> {

    private final Map<String, Context> contexts;

    public SubscriptionIndex(Map<String, Context> contexts) {
        this.contexts = contexts;
    }

    @Override
    protected boolean matches(Subscription subscription, Notification notification) {
        return subscription.match(notification);
    }

    @Override
    protected Object bucket(Subscription subscription) {
        return subscription.getAttributeNames().stream().findFirst().orElse("");
    }

    @Override
    protected Collection<?> buckets(Notification notification) {
        List<String> names = new ArrayList<>(notification.getNames());
        names.add("");
        return names;
    }
}
