/*
 * Holds one message's id, type, feature name and payload, set once in the constructor and never
 * changed. Equality and hashing use all four fields by value, and toJSONObject builds the wire
 * form by asking a feature map for the prefix of this message's feature.
 */
package com.evvelio.xjsp.features;

import org.json.simple.JSONObject;

/**
 * Immutable implementation of an XJSP message.
 */
public class ImmutableMessage implements Message {
      
    /** Message id */
    private final String id;

    /** Message type */
    private final String messageType;

    /** Feature identifier */
    private final String feature;

    /** Payload of the message */
    private final Object payload;

    /**
     * Creates a new message.
     * 
     * @param feature Feature identifier
     * @param messageType Message type
     * @param payload Message payload
     * @param id Message identifier
     */
    public ImmutableMessage(String feature, String messageType, Object payload, String id) {
        this.id = id;
        this.messageType = messageType;
        this.payload = payload;
        this.feature = feature;
    }
    
    @Override
    public String getFeature() {
        return feature;
    }
    
    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getMessageType() {
        return messageType;
    }
    
    @Override
    public Object getPayload() {
        return payload;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ImmutableMessage other = (ImmutableMessage) obj;
        // Each field is compared null-safely: two nulls match, while a null and a non-null never
        // do.
        if ((this.id == null) ? (other.id != null) : !this.id.equals(other.id)) {
            return false;
        }
        if ((this.messageType == null) ? (other.messageType != null) : !this.messageType.equals(other.messageType)) {
            return false;
        }
        if ((this.feature == null) ? (other.feature != null) : !this.feature.equals(other.feature)) {
            return false;
        }
        // Identical payload references, both null included, count as equal before falling back to
        // the payload's own equals.
        if (this.payload != other.payload && (this.payload == null || !this.payload.equals(other.payload))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields that equals compares, so equal messages hash alike; with all
        // fields null the result is 3 times 41 to the fourth, 8477283.
        int hash = 3;
        hash = 41 * hash + (this.id != null ? this.id.hashCode() : 0);
        hash = 41 * hash + (this.messageType != null ? this.messageType.hashCode() : 0);
        hash = 41 * hash + (this.feature != null ? this.feature.hashCode() : 0);
        hash = 41 * hash + (this.payload != null ? this.payload.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "InmutableMessage{" + "id=" + id + ", messageType=" + messageType + ", feature=" + feature + ", payload=" + payload + '}';
    }

    @Override
    public JSONObject toJSONObject(FeatureMap fm) {
        JSONObject message = new JSONObject();

        message.put("id",       id);
        // The prefix is looked up from the feature name through the map, so a feature "xjsp"
        // mapped under prefix "xjsp" with type "error" yields "xjsp:error".
        message.put("type",     fm.getPrefix(getFeature()) + ":" + messageType);
        message.put("message",  payload);

        return message;
    }
}
