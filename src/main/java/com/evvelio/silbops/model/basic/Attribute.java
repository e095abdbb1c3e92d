package com.evvelio.silbops.model.basic;

import java.io.Serializable;
import java.util.Objects;

/**
 * A named and typed attribute.
 */
public class Attribute implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Type type;

    public Attribute(String name, Type type) {
        this.name = Objects.requireNonNull(name, "Name is null");
        this.type = Objects.requireNonNull(type, "Type is null");
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Attribute) {
            Attribute other = (Attribute) obj;
            return name.equals(other.name) && type == other.type;
        }
        return false;
    }

    /**
     * Built from the name and the type's ordinal, so it is the same in every JVM.
     */
    @Override
    public int hashCode() {
        return 31 * name.hashCode() + type.ordinal();
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
