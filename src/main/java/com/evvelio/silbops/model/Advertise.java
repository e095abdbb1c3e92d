/*
 * Holds the set of typed attributes a publisher declares and converts it to and from a JSON array
 * and an Externalizable stream form, each listing every attribute once in set iteration order.
 * Equality and hash depend only on that set, so two advertisements built in different orders are
 * equal.
 */
package com.evvelio.silbops.model;

import com.evvelio.silbops.model.basic.Attribute;
import com.evvelio.silbops.model.basic.Type;
import com.evvelio.silbops.util.externalizer.AttributeExternalizer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;

/**
 * An advertisement: the attributes a publisher declares. Its JSON form is an array of
 * [name, type] pairs.
 */
public class Advertise implements Externalizable {

    private static final long serialVersionUID = 1L;
    private static final AttributeExternalizer ATTRIBUTE_EXT = new AttributeExternalizer();

    /**
     * Keyed by name and type together. The same name with two types gives two entries, and a
     * repeated name and type is kept once.
     */
    private final Set<Attribute> attributes = new HashSet<>();

    public Advertise attribute(String name, Type type) {
        attributes.add(new Attribute(name, type));
        return this;
    }

    public Set<Attribute> getAttributes() {
        return attributes;
    }

    public JSONArray toJSON() {
        JSONArray json = new JSONArray();
        for (Attribute attribute : attributes) {
            JSONArray pair = new JSONArray();
            pair.add(attribute.getName());
            pair.add(attribute.getType().name());
            json.add(pair);
        }
        return json;
    }

    public static Advertise fromJSON(JSONArray json) {
        Advertise advertise = new Advertise();
        for (Object pair : json) {
            List<?> list = (List<?>) pair;
            // Each pair must be a list of the name followed by the type name; an unknown type name
            // makes Type.valueOf throw.
            advertise.attribute((String) list.get(0), Type.valueOf((String) list.get(1)));
        }
        return advertise;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The count comes first so that readExternal knows how many attributes follow.
        out.writeInt(attributes.size());
        for (Attribute attribute : attributes) {
            ATTRIBUTE_EXT.writeExternal(out, attribute);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Cleared first so that a reused instance holds only what was read; a count of zero or
        // less reads nothing.
        attributes.clear();
        for (int i = in.readInt(); i > 0; i--) {
            attributes.add(ATTRIBUTE_EXT.readExternal(in));
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Advertise && attributes.equals(((Advertise) obj).attributes);
    }

    @Override
    public int hashCode() {
        return attributes.hashCode();
    }

    @Override
    public String toString() {
        return "Advertise" + attributes;
    }
}
