package com.evvelio.silbops.mapreduce.message;

/**
 * Describes the types of command this message unit represents
 */
public enum Command {
    /**
     * Stored under Key.COMMAND by the subscribe and unsubscribe conversions.
     */
    SUBSCRIBE, UNSUBSCRIBE
}
