/*
 * Carries an Advertise being withdrawn, its context, and a set of uncovered Advertise values as
 * the UNADVERTISE message, in two forms: a JSON payload for Message.toJSON and Message.fromJSON,
 * and a binary stream through Externalizable. Both forms hold the same three parts, and each
 * reader builds the set anew from what it reads. Constructors, setters and readExternal keep all
 * three fields non-null, so equals and hashCode use them directly.
 */
package com.evvelio.silbops.msg;

import com.evvelio.silbops.model.Advertise;
import com.evvelio.silbops.model.MessageType;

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
 * The unadvertise message.
 *
 */
public class UnadvertiseMsg extends Message implements Externalizable {
    
    private static final long serialVersionUID = 1L;
    
    private Advertise advertise;
    private Advertise context;
    /**
     * Equality uses Set.equals, so the order of entries does not matter, and entries that are
     * equal as Advertise values collapse into one.
     */
    private Set<Advertise> uncovered;
    
    /**
     * Externalizable deserialization calls this public no-arg constructor, which is what sets the
     * message type, since the stream does not carry it.
     */
    public UnadvertiseMsg() {
        this(new Advertise(), new Advertise());
    }
    
    public UnadvertiseMsg(JSONObject payload) {
        this(Advertise.fromJSON((JSONArray) payload.get("advertise")), Advertise.fromJSON((JSONArray) payload.get("context")));
        // The "uncovered" key is optional on read and an absent key leaves the set empty, while
        // getPayloadAsJSON always writes it, as an empty array when there are no entries.
        if (payload.containsKey("uncovered")) {
            JSONArray advs = (JSONArray) payload.get("uncovered");
            for (Object fil : advs) {
                this.uncovered.add(Advertise.fromJSON((JSONArray) fil));
            }
        }
    }

    public UnadvertiseMsg(Advertise advertise, Advertise context) {
        super(MessageType.UNADVERTISE);
        this.advertise = Objects.requireNonNull(advertise, "Advertise is null");
        this.context = Objects.requireNonNull(context, "Context is null");
        this.uncovered = new HashSet<>();
    }

    @Override
    public JSONObject getPayloadAsJSON() {
        JSONObject json = new JSONObject();
        json.put("advertise", advertise.toJSON());
        json.put("context", context.toJSON());
        JSONArray uncov = new JSONArray();
        for (Advertise fil : uncovered) {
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
        if (obj instanceof UnadvertiseMsg) {
            UnadvertiseMsg other = (UnadvertiseMsg) obj;
            return (advertise.equals(other.advertise) && context.equals(other.context) && uncovered.equals(other.uncovered));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 89 * hash + advertise.hashCode();
        hash = 89 * hash + context.hashCode();
        hash = 89 * hash + uncovered.hashCode();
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

    /**
     * Returns the stored set itself, so changes made through it alter the equals and hashCode
     * results of this message.
     */
    public Set<Advertise> getUncovered() {
        return uncovered;
    }

    public void setUncovered(Set<Advertise> uncovered) {
        this.uncovered = Objects.requireNonNull(uncovered);
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The stream format is advertise, context, an int with the entry count, then the
        // entries. readExternal must read them in the same order.
        advertise.writeExternal(output);
        context.writeExternal(output);
        output.writeInt(uncovered.size());
        for (Advertise uncov : uncovered) {
            uncov.writeExternal(output);
        }
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Each field is rebuilt from a fresh Advertise, so reading into a used message replaces
        // its state rather than merging into it.
        advertise = new Advertise();
        advertise.readExternal(input);
        context = new Advertise();
        context.readExternal(input);
        uncovered = new HashSet<>();
        // A count of 0 leaves the set empty; the count must match what writeExternal wrote, or the
        // later reads go out of step.
        int num = input.readInt();
        for (int i=0; i<num; i++) {
            Advertise uncov = new Advertise();
            uncov.readExternal(input);
            uncovered.add(uncov);
        }
    }
    
}
