package com.evvelio.silbops.model;

/**
 * The types of msg.Message; NONE is the type of a message that has none.
 */
public enum MessageType {
    NONE, ADVERTISE, UNADVERTISE, PUBLISH, SUBSCRIBE, UNSUBSCRIBE, NOTIFY, CONTEXT;

    public String toJSON() {
        return name();
    }

    public static MessageType fromJSON(String json) {
        return valueOf(json);
    }
}
