package com.evvelio.silbops.msg;

import com.evvelio.silbops.model.MessageType;
import com.evvelio.silbops.util.JSONizable;

import java.lang.reflect.Constructor;
import java.util.EnumMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 *
 * The general message. This class cannot be instantiated directly.
 * Subclasses must offer a public-visible constructor taking the JSON
 * payload, and define the method to produce the payload as JSON.
 *
 */
public abstract class Message implements JSONizable {

    /**
     * Maps each wire type to the class that fromJSON instantiates. A new message type needs an
     * entry here and a public constructor taking JSONObject. NONE has no entry.
     */
    private static final Map<MessageType, Class<? extends Message>> typeMap = new EnumMap<>(MessageType.class);
    static {
        typeMap.put(MessageType.ADVERTISE, AdvertiseMsg.class);
        typeMap.put(MessageType.UNADVERTISE, UnadvertiseMsg.class);
        typeMap.put(MessageType.PUBLISH, PublishMsg.class);
        typeMap.put(MessageType.SUBSCRIBE, SubscribeMsg.class);
        typeMap.put(MessageType.UNSUBSCRIBE, UnsubscribeMsg.class);
        typeMap.put(MessageType.NOTIFY, NotifyMsg.class);
        typeMap.put(MessageType.CONTEXT, ContextMsg.class);
    }

    private MessageType type;

    /**
     * Leaves the type as NONE, which fromJSON cannot turn back into a message.
     */
    public Message() {
        this.type = MessageType.NONE;
    }

    public Message(MessageType type) {
        this.type = type;
    }

    /**
     * Getter for the type.
     */
    public MessageType getType() {
        return type;
    }

    /**
     * Generates the JSON representation.
     */
    @Override
    public final JSONObject toJSON() {
        // Wraps the payload as {"type": ..., "payload": ...}, the shape fromJSON expects.
        JSONObject json = new JSONObject();
        json.put("type", type.toJSON());
        json.put("payload", this.getPayloadAsJSON());
        return json;
    }

    /**
     * Generates the JSON representation as String.
     *
     */
    @Override
    public final String toJSONString() {
        return this.toJSON().toJSONString();
    }

    /**
     * Returns a string representation of this message.
     */
    @Override
    public final String toString() {
        return "Message<" + this.toJSONString() + ">";
    }
    
    /**
     * Specifies how to generate the JSON representation of the payload. Note
     * that each subclass must implement this method.
     */
    public abstract JSONObject getPayloadAsJSON();

    /**
     * Given a JSON representation of the message, creates the java-object that
     * holds the information. Note that uses reflection and so each subclass
     * must implement a public-visible JSON constructor.
     *
     * @throws IllegalArgumentException if the JSON cannot be turned into a message
     */
    public static Message fromJSON(JSONObject json) {
        // Every failure here is rethrown as IllegalArgumentException. This includes a type with no
        // class in typeMap, a payload that is not a JSONObject, and an exception thrown by the
        // subclass constructor.
        try {
            MessageType type = MessageType.fromJSON((String) json.get("type"));
            Constructor<? extends Message> constructor = typeMap.get(type).getConstructor(JSONObject.class);
            return constructor.newInstance(json.get("payload"));
        } catch (Exception ex) {
            throw new IllegalArgumentException("Malformed object[" + json.toJSONString() + "]", ex);
        }    
    }
    
}
