/*
 * Pairs an operator with the value it compares against and decides whether an attribute value
 * satisfies it. Equality and hash cover both fields, so constraints can be kept in hash sets.
 */
package com.evvelio.silbops.model;

import com.evvelio.silbops.model.basic.Operator;
import com.evvelio.silbops.model.basic.Value;

import java.io.Serializable;
import java.util.Objects;

/**
 * An operator with its value. An EXISTS constraint carries no value, so every EXISTS constraint
 * equals EXIST.
 */
public class Constraint implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Constraint EXIST = new Constraint(Operator.EXISTS, null);

    private final Operator operator;
    private final Value value;

    public Constraint(Operator operator, Value value) {
        this.operator = Objects.requireNonNull(operator, "Operator is null");
        // A value given with EXISTS is discarded rather than rejected.
        this.value = operator == Operator.EXISTS ? null : Objects.requireNonNull(value, "Value is null");
    }

    public Operator getOperator() {
        return operator;
    }

    public Value getValue() {
        return value;
    }

    /**
     * Whether a value of the constrained attribute satisfies this constraint.
     */
    public boolean match(Value other) {
        // For LE, other 3 against value 5 compares negative and matches, while 7 against 5 does
        // not. EXISTS matches without looking at other.
        return operator == Operator.EXISTS || other.compareTo(value) <= 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Constraint) {
            Constraint other = (Constraint) obj;
            return operator == other.operator && Objects.equals(value, other.value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // EXIST hashes to 31 * 0 + 0 = 0.
        return 31 * operator.ordinal() + Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return operator + (value == null ? "" : " " + value);
    }
}
