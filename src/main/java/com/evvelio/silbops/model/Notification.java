package com.evvelio.silbops.model;

import com.evvelio.silbops.model.basic.Attribute;
import com.evvelio.silbops.model.basic.Type;
import com.evvelio.silbops.model.basic.Value;

import org.json.simple.JSONObject;

/**
 * A notification: the values of its attributes. The attribute methods add a value and return
 * this notification, so they chain.
 */
public class Notification extends ValueMap {

    private static final long serialVersionUID = 1L;

    public Notification attribute(Attribute attribute, Value value) {
        values.put(attribute.getName(), value);
        return this;
    }

    public Notification attribute(Attribute attribute, long value) {
        return attribute(attribute, Value.valueOf(value));
    }

    public Notification attribute(String name, Type type, Object value) {
        return attribute(new Attribute(name, type), Value.valueOf(type, value));
    }

    public static Notification fromJSON(JSONObject json) {
        Notification notification = new Notification();
        notification.putJSON(json);
        return notification;
    }
}
