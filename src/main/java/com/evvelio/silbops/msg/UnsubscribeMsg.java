/*
 * Carries a Subscription being removed plus a set of uncovered subscriptions as the UNSUBSCRIBE
 * message, serialized either as a JSON payload under "subscription" and "uncovered" or as a binary
 * stream via Externalizable. The JSON constructor builds the message from the subscription and
 * then adds each uncovered entry; readExternal rebuilds both fields in the order writeExternal
 * wrote them. Both fields are never null, which equals and hashCode rely on.
 */
package com.evvelio.silbops.msg;

import com.evvelio.silbops.model.MessageType;
import com.evvelio.silbops.model.Subscription;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 *
 * The unsubscribe message.
 *
 */
public class UnsubscribeMsg extends Message implements Externalizable {
    
    private static final long serialVersionUID = 1L;
    
    private Subscription subscription;
    private Set<Subscription> uncovered;
    
    public UnsubscribeMsg() {
        // Externalizable deserialization uses this constructor before readExternal; it sets the
        // UNSUBSCRIBE type, which the stream itself does not carry.
        this(new Subscription());
    }
    
    public UnsubscribeMsg(JSONObject payload) {
        this(Subscription.fromJSON((JSONObject) payload.get("subscription")));
        // A missing "uncovered" key leaves the set empty; each entry must be a JSON object, or the
        // cast fails and Message.fromJSON reports IllegalArgumentException.
        if (payload.containsKey("uncovered")) {
            JSONArray subs = (JSONArray) payload.get("uncovered");
            for (Object fil : subs) {
                this.uncovered.add(Subscription.fromJSON((JSONObject) fil));
            }
        }
    }

    public UnsubscribeMsg(Subscription subscription) {
        super(MessageType.UNSUBSCRIBE);
        this.subscription = Objects.requireNonNull(subscription, "Subscription is null");
        this.uncovered = new HashSet<>();
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = Objects.requireNonNull(subscription);
    }

    /**
     * Returns the stored set itself; adding to it changes the equality and the hash of this
     * message.
     */
    public Set<Subscription> getUncovered() {
        return uncovered;
    }

    public void setUncovered(Set<Subscription> uncovered) {
        this.uncovered = Objects.requireNonNull(uncovered);
    }

    @Override
    public JSONObject getPayloadAsJSON() {
        JSONObject json = new JSONObject();
        json.put("subscription", subscription.toJSON());
        JSONArray uncov = new JSONArray();
        for (Subscription fil : uncovered) {
            uncov.add(fil.toJSON());
        }
        json.put("uncovered", uncov);
        return json;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof UnsubscribeMsg) {
            UnsubscribeMsg other = (UnsubscribeMsg) obj;
            return (subscription.equals(other.subscription) && uncovered.equals(other.uncovered));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Computes 61 * (61 * 5 + s) + u = 18605 + 61s + u; the set hash u is the sum of its
        // entries' hashes, so it ignores their order.
        int hash = 5;
        hash = 61 * hash + subscription.hashCode();
        hash = 61 * hash + uncovered.hashCode();
        return hash;
    }
    
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The stream format is the subscription, an int with the entry count, then the entries.
        // readExternal reads them in this order.
        subscription.writeExternal(output);
        output.writeInt(uncovered.size());
        for (Subscription uncov : uncovered) {
            uncov.writeExternal(output);
        }
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        subscription = new Subscription();
        subscription.readExternal(input);
        // A fresh set is built so that entries from any earlier state do not remain; a count of 0
        // reads no entries.
        uncovered = new HashSet<>();
        int num = input.readInt();
        for (int i=0; i<num; i++) {
            Subscription uncov = new Subscription();
            uncov.readExternal(input);
            uncovered.add(uncov);
        }
    }
    
}
