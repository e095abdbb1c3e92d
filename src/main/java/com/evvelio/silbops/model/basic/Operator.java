package com.evvelio.silbops.model.basic;

/**
 * The operators of a constraint. EXISTS holds for any value; LE for values less than or equal to
 * the constraint's value.
 */
public enum Operator {
    EXISTS, LE
}
