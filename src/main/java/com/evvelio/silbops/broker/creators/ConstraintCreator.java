package com.evvelio.silbops.broker.creators;

import com.evvelio.silbops.broker.generators.ObjectsGenerator;
import com.evvelio.silbops.model.Notification;
import com.evvelio.silbops.model.Subscription;
import com.evvelio.silbops.model.basic.Value;

/**
 * Adds a constraint on an attribute to a subscription, and to a notification a value of that
 * attribute that satisfies the constraint when match is true and violates it otherwise.
 */
public interface ConstraintCreator {

    void create(Subscription subscription, String attributeName, Value value, Notification notification,
            boolean match, ObjectsGenerator generator);
}
