/*
 * Pairs a Notification with the Context it is published under as the PUBLISH message, converting
 * both to and from a JSON payload with keys "notification" and "context". Message.fromJSON reaches
 * the JSONObject constructor by reflection when the type is PUBLISH. Constructors and setters
 * reject null for both fields, which lets equals and hashCode use them without checks; equality
 * needs both fields to match.
 */
package com.evvelio.silbops.msg;

import com.evvelio.silbops.model.Context;
import com.evvelio.silbops.model.MessageType;
import com.evvelio.silbops.model.Notification;

import java.util.Objects;

import org.json.simple.JSONObject;

/**
 *
 * The publish message.
 *
 */
public class PublishMsg extends Message {
    
    private Notification notification;
    private Context context;
    
    public PublishMsg() {
        this(new Notification(), new Context());
    }
    
    public PublishMsg(JSONObject payload) {
        // Both values are cast to JSONObject before parsing; a non-object value throws
        // ClassCastException, which Message.fromJSON surfaces as IllegalArgumentException.
        this(Notification.fromJSON((JSONObject) payload.get("notification")), Context.fromJSON((JSONObject) payload.get("context")));
    }

    public PublishMsg(Notification notification, Context context) {
        super(MessageType.PUBLISH);
        this.notification = Objects.requireNonNull(notification, "Notification is null");
        this.context = Objects.requireNonNull(context, "Context is null");
    }

    @Override
    public JSONObject getPayloadAsJSON() {
        JSONObject json = new JSONObject();
        json.put("notification", notification.toJSON());
        json.put("context", context.toJSON());
        return json;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof PublishMsg) {
            PublishMsg other = (PublishMsg) obj;
            return (notification.equals(other.notification) && context.equals(other.context));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Computes 83 * (83 * 3 + n) + c = 20667 + 83n + c for notification hash n and context
        // hash c, wrapping on int overflow.
        int hash = 3;
        hash = 83 * hash + notification.hashCode();
        hash = 83 * hash + context.hashCode();
        return hash;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = Objects.requireNonNull(context);
    }

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = Objects.requireNonNull(notification);
    }
    
}
