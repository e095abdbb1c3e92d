/*
 * Carries two Advertise values, the advertise itself and its context, as the ADVERTISE message,
 * and converts them to and from the JSON payload that Message.toJSON wraps under "payload".
 * Message.fromJSON selects this class by type and calls the JSONObject constructor, which reads
 * both keys as JSON arrays. Every constructor and setter rejects null for both fields, so equals
 * and hashCode can use them without checks.
 */
package com.evvelio.silbops.msg;

import com.evvelio.silbops.model.Advertise;
import com.evvelio.silbops.model.MessageType;

import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 *
 * The advertise message.
 *
 */
public class AdvertiseMsg extends Message {
    
    private Advertise advertise;
    private Advertise context;
    
    public AdvertiseMsg() {
        this(new Advertise(), new Advertise());
    }
    
    public AdvertiseMsg(JSONObject payload) {
        // Both "advertise" and "context" are cast to JSONArray; a value of another type throws
        // ClassCastException, which Message.fromJSON reports as IllegalArgumentException.
        this(Advertise.fromJSON((JSONArray) payload.get("advertise")), Advertise.fromJSON((JSONArray) payload.get("context")));
    }

    public AdvertiseMsg(Advertise advertise, Advertise context) {
        super(MessageType.ADVERTISE);
        this.advertise = Objects.requireNonNull(advertise, "Advertise is null");
        this.context = Objects.requireNonNull(context, "Context is null");
    }

    @Override
    public JSONObject getPayloadAsJSON() {
        JSONObject json = new JSONObject();
        json.put("advertise", advertise.toJSON());
        json.put("context", context.toJSON());
        return json;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof AdvertiseMsg) {
            AdvertiseMsg other = (AdvertiseMsg) obj;
            return (advertise.equals(other.advertise) && context.equals(other.context));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // With advertise hash a and context hash c the result is 59 * (59 * 7 + a) + c = 24367 +
        // 59a + c in wrapping int arithmetic, so swapping the two fields usually changes the hash.
        int hash = 7;
        hash = 59 * hash + advertise.hashCode();
        hash = 59 * hash + context.hashCode();
        return hash;
    }
    
    public Advertise getAdvertise() {
        return advertise;
    }

    public void setAdvertise(Advertise advertise) {
        this.advertise = Objects.requireNonNull(advertise);
    }

    public Advertise getContext() {
        return context;
    }

    public void setContext(Advertise context) {
        this.context = Objects.requireNonNull(context);
    }
    
}
