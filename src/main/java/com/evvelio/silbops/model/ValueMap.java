package com.evvelio.silbops.model;

import com.evvelio.silbops.model.basic.Value;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

/**
 * Attribute name to value, the content of a Notification and of a Context. Its JSON form is an
 * object of the plain values, whose types they carry themselves.
 */
abstract class ValueMap implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final Map<String, Value> values = new HashMap<>();

    protected void putJSON(JSONObject json) {
        for (Object name : json.keySet()) {
            values.put((String) name, Value.valueOf(json.get(name)));
        }
    }

    public Set<String> getNames() {
        return values.keySet();
    }

    public Value getValue(String name) {
        return values.get(name);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        values.forEach((name, value) -> json.put(name, value.getObject()));
        return json;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && values.equals(((ValueMap) obj).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
