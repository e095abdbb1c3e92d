package com.evvelio.silbops.api;

/**
 * An endpoint could not take a message.
 */
public class EndPointException extends Exception {

    private static final long serialVersionUID = 1L;

    public EndPointException(String message, Throwable cause) {
        super(message, cause);
    }
}
