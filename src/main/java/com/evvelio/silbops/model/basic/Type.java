package com.evvelio.silbops.model.basic;

/**
 * The types an attribute value can have.
 */
public enum Type {
    DOUBLE, LONG, STRING
}
