/*
 * Holds one Notification as the NOTIFY message and converts it to and from a JSON payload under
 * the key "notification". The constructor and setter reject null, so equals and hashCode can use
 * the notification directly; two messages are equal exactly when their notifications are.
 */
package com.evvelio.silbops.msg;

import com.evvelio.silbops.model.MessageType;
import com.evvelio.silbops.model.Notification;

import java.util.Objects;

import org.json.simple.JSONObject;

/**
 *
 * The notify message.
 *
 */
public class NotifyMsg extends Message {

    private Notification notification;

    public NotifyMsg() {
        this(new Notification());
    }

    public NotifyMsg(JSONObject payload) {
        // The "notification" value must be a JSON object; anything else fails the cast, and
        // Message.fromJSON reports that as IllegalArgumentException.
        this(Notification.fromJSON((JSONObject) payload.get("notification")));
    }

    public NotifyMsg(Notification notification) {
        super(MessageType.NOTIFY);
        this.notification = Objects.requireNonNull(notification, "Notification is null");
    }

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = Objects.requireNonNull(notification);
    }

    @Override
    public JSONObject getPayloadAsJSON() {
        JSONObject json = new JSONObject();
        json.put("notification", notification.toJSON());
        return json;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof NotifyMsg) {
            NotifyMsg other = (NotifyMsg) obj;
            return notification.equals(other.notification);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // For notification hash n the result is 59 * 7 + n = 413 + n.
        hash = 59 * hash + notification.hashCode();
        return hash;
    }

}
