package com.evvelio.silbops.broker.creators;

import com.evvelio.silbops.broker.generators.ObjectsGenerator;
import com.evvelio.silbops.model.Notification;
import com.evvelio.silbops.model.Subscription;
import com.evvelio.silbops.model.basic.Attribute;
import com.evvelio.silbops.model.basic.Value;

/**
 * Constrains the attribute to be less than or equal to the value. A matching notification gets
 * the value itself, a non-matching one the next greater value.
 */
public class LeCreator implements ConstraintCreator {

    @Override
    public void create(Subscription subscription, String attributeName, Value value, Notification notification,
            boolean match, ObjectsGenerator generator) {
        subscription.constrain(attributeName, value.getType()).le(value);
        notification.attribute(new Attribute(attributeName, value.getType()), match ? value : greater(value));
    }

    private static Value greater(Value value) {
        switch (value.getType()) {
        case LONG:
            return Value.valueOf(value.getLong() + 1);
        case DOUBLE:
            return Value.valueOf(Math.nextUp(value.getDouble()));
        default:
            return Value.valueOf(value.getString() + "0");
        }
    }
}
