package com.evvelio.silbops.broker.index;

import com.evvelio.silbops.model.Context;
import com.evvelio.silbops.model.Notification;
import com.evvelio.silbops.model.Subscription;

import java.util.Map;

/**
 * Subscriptions per endpoint; a notification is routed to the endpoints holding a subscription it
 * matches. The contexts are the ones the broker received, by id.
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
}
