package com.evvelio.silbops.model.basic;

import java.io.Serializable;

/**
 * A typed value: a Long, a Double or a String. Values of one type compare by their content.
 */
public class Value implements Serializable, Comparable<Value> {

    private static final long serialVersionUID = 1L;

    private final Type type;
    private final Object value;

    private Value(Type type, Object value) {
        this.type = type;
        this.value = value;
    }

    public static Value valueOf(long value) {
        return new Value(Type.LONG, value);
    }

    public static Value valueOf(double value) {
        return new Value(Type.DOUBLE, value);
    }

    /**
     * Takes a String, an integral number (as LONG) or a floating point number (as DOUBLE).
     */
    public static Value valueOf(Object value) {
        if (value instanceof String) {
            return new Value(Type.STRING, value);
        }
        if (value instanceof Double || value instanceof Float) {
            return valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return valueOf(((Number) value).longValue());
        }
        throw new IllegalArgumentException("Unsupported value: " + value);
    }

    /**
     * Takes the value in the given type: a number as LONG or DOUBLE, its text as STRING.
     */
    public static Value valueOf(Type type, Object value) {
        switch (type) {
        case LONG:
            return valueOf(((Number) value).longValue());
        case DOUBLE:
            return valueOf(((Number) value).doubleValue());
        default:
            return new Value(Type.STRING, value.toString());
        }
    }

    public Type getType() {
        return type;
    }

    public long getLong() {
        return (Long) value;
    }

    public double getDouble() {
        return (Double) value;
    }

    public String getString() {
        return (String) value;
    }

    /**
     * The plain value, as it stands in JSON; valueOf(Object) turns it back.
     */
    public Object getObject() {
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(Value other) {
        return type == other.type ? ((Comparable<Object>) value).compareTo(other.value) : type.compareTo(other.type);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Value) {
            Value other = (Value) obj;
            return type == other.type && value.equals(other.value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * value.hashCode() + type.ordinal();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
