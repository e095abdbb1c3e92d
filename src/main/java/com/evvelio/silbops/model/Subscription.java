/*
 * Collects a set of constraints per attribute, built through Constrainer, and matches
 * advertisements by attribute coverage and notifications by value. It converts to and from a JSON
 * object and an Externalizable stream; both forms are read back through add, so duplicate
 * constraints collapse into one. The id is derived from the attribute names alone, so it groups
 * subscriptions that constrain the same names whatever their constraints.
 */
package com.evvelio.silbops.model;

import com.evvelio.silbops.model.basic.Attribute;
import com.evvelio.silbops.model.basic.Operator;
import com.evvelio.silbops.model.basic.Type;
import com.evvelio.silbops.model.basic.Value;
import com.evvelio.silbops.util.externalizer.AttributeExternalizer;
import com.evvelio.silbops.util.externalizer.ConstraintExternalizer;
import com.evvelio.silbops.util.externalizer.ValueExternalizer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A subscription: constraints on attributes. Built as
 * {@code new Subscription().constrain("name", Type.STRING).exists().subscription()}.
 */
public class Subscription implements Externalizable {

    private static final long serialVersionUID = 1L;
    private static final AttributeExternalizer ATTRIBUTE_EXT = new AttributeExternalizer();
    private static final ConstraintExternalizer CONSTRAINT_EXT = new ConstraintExternalizer(new ValueExternalizer());

    /**
     * An attribute becomes a key only once a constraint is added for it, so calling constrain()
     * without exists() or le() leaves the subscription unchanged.
     */
    private final Map<Attribute, Set<Constraint>> constraints = new HashMap<>();

    public Constrainer constrain(String name, Type type) {
        return new Constrainer(new Attribute(name, type));
    }

    /**
     * The names of the constrained attributes, sorted: subscriptions on the same attributes share
     * an id.
     */
    public String getId() {
        // For the attributes price:LONG and name:STRING this yields "name,price".
        return String.join(",", getAttributeNames());
    }

    /**
     * The names of the constrained attributes, sorted.
     */
    public SortedSet<String> getAttributeNames() {
        SortedSet<String> names = new TreeSet<>();
        // Names go through a set, so one name under two types counts once.
        constraints.keySet().forEach(attribute -> names.add(attribute.getName()));
        return names;
    }

    /**
     * True when the advertisement declares every attribute this subscription constrains.
     */
    public boolean match(Advertise advertise) {
        // Attributes compare by name and type, so an advertised price:DOUBLE does not cover a
        // constrained price:LONG. A subscription with no constraints matches every advertisement.
        return advertise.getAttributes().containsAll(constraints.keySet());
    }

    /**
     * True when every constrained attribute is present in the notification with its type, and
     * its value satisfies all the attribute's constraints.
     */
    public boolean match(Notification notification) {
        for (Map.Entry<Attribute, Set<Constraint>> entry : constraints.entrySet()) {
            Value value = notification.getValue(entry.getKey().getName());
            // The type check comes first because Value.compareTo across types compares type
            // ordinals rather than contents, which would let an LE constraint pass or fail on the
            // type alone.
            if (value == null || value.getType() != entry.getKey().getType()) {
                return false;
            }
            for (Constraint constraint : entry.getValue()) {
                if (!constraint.match(value)) {
                    return false;
                }
            }
        }
        // Also reached when no attribute is constrained, so an empty subscription matches every
        // notification.
        return true;
    }

    private void add(Attribute attribute, Constraint constraint) {
        constraints.computeIfAbsent(attribute, a -> new HashSet<>()).add(constraint);
    }

    /**
     * An array of [name, type, operator(, value)] entries under "constraints".
     */
    public JSONObject toJSON() {
        JSONArray list = new JSONArray();
        // Each constraint becomes its own entry, so an attribute with EXISTS and LE 5 yields two
        // entries: [name, type, EXISTS] and [name, type, LE, 5].
        constraints.forEach((attribute, set) -> {
            for (Constraint constraint : set) {
                JSONArray entry = new JSONArray();
                entry.add(attribute.getName());
                entry.add(attribute.getType().name());
                entry.add(constraint.getOperator().name());
                if (constraint.getValue() != null) {
                    entry.add(constraint.getValue().getObject());
                }
                list.add(entry);
            }
        });
        JSONObject json = new JSONObject();
        json.put("constraints", list);
        return json;
    }

    public static Subscription fromJSON(JSONObject json) {
        Subscription subscription = new Subscription();
        for (Object item : (List<?>) json.get("constraints")) {
            List<?> entry = (List<?>) item;
            Attribute attribute = new Attribute((String) entry.get(0), Type.valueOf((String) entry.get(1)));
            // A fourth element is present only for operators with a value. It is converted to the
            // attribute's type, so 5 read for a DOUBLE attribute becomes 5.0.
            Value value = entry.size() > 3 ? Value.valueOf(attribute.getType(), entry.get(3)) : null;
            subscription.add(attribute, new Constraint(Operator.valueOf((String) entry.get(2)), value));
        }
        return subscription;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The layout is the number of attributes, then for each attribute the attribute itself,
        // its constraint count and its constraints; readExternal must read them in the same order.
        out.writeInt(constraints.size());
        for (Map.Entry<Attribute, Set<Constraint>> entry : constraints.entrySet()) {
            ATTRIBUTE_EXT.writeExternal(out, entry.getKey());
            out.writeInt(entry.getValue().size());
            for (Constraint constraint : entry.getValue()) {
                CONSTRAINT_EXT.writeExternal(out, constraint);
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        constraints.clear();
        for (int i = in.readInt(); i > 0; i--) {
            Attribute attribute = ATTRIBUTE_EXT.readExternal(in);
            for (int j = in.readInt(); j > 0; j--) {
                // The attribute's type is passed so that the constraint's value is read back in
                // that type.
                add(attribute, CONSTRAINT_EXT.readExternal(in, attribute.getType()));
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Subscription && constraints.equals(((Subscription) obj).constraints);
    }

    /**
     * Built from names, numbers, strings and ordinals only, so it is the same in every JVM.
     */
    @Override
    public int hashCode() {
        return constraints.hashCode();
    }

    @Override
    public String toString() {
        return "Subscription" + constraints;
    }

    /**
     * Adds constraints on one attribute of the subscription.
     */
    public class Constrainer {

        private final Attribute attribute;

        /**
         * Private, so a Constrainer comes only from constrain() and always adds to the
         * subscription that made it.
         */
        private Constrainer(Attribute attribute) {
            this.attribute = attribute;
        }

        public Constrainer exists() {
            add(attribute, Constraint.EXIST);
            return this;
        }

        public Constrainer le(Value value) {
            // The Constraint constructor rejects a null value here.
            add(attribute, new Constraint(Operator.LE, value));
            return this;
        }

        public Subscription subscription() {
            return Subscription.this;
        }
    }
}
