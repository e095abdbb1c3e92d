/*
 * Holds one Subscription as the SUBSCRIBE message and converts it to and from a JSON payload under
 * "subscription". The field is never null because the constructor and setter reject null, and
 * equality and hashing depend on the subscription alone.
 */
package com.evvelio.silbops.msg;

import com.evvelio.silbops.model.MessageType;
import com.evvelio.silbops.model.Subscription;

import java.util.Objects;

import org.json.simple.JSONObject;

/**
 *
 * The subscribe message.
 *
 */
public class SubscribeMsg extends Message {

    private Subscription subscription;
    
    public SubscribeMsg() {
        this(new Subscription());
    }
    
    public SubscribeMsg(JSONObject payload) {
        // The "subscription" value must be a JSON object; otherwise the cast fails and
        // Message.fromJSON turns that into IllegalArgumentException.
        this(Subscription.fromJSON((JSONObject) payload.get("subscription")));
    }

    public SubscribeMsg(Subscription subscription) {
        super(MessageType.SUBSCRIBE);
        this.subscription = Objects.requireNonNull(subscription, "Subscription is null");
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = Objects.requireNonNull(subscription);
    }

    @Override
    public JSONObject getPayloadAsJSON() {
        JSONObject json = new JSONObject();
        json.put("subscription", subscription.toJSON());
        return json;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof SubscribeMsg) {
            SubscribeMsg other = (SubscribeMsg) obj;
            return subscription.equals(other.subscription);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A subscription hash of 2 gives 142; the multiplication wraps on int overflow, and equal
        // subscriptions still give equal hashes.
        return 71 * subscription.hashCode();
    }
    
}
