/*
 * Holds an error's code, text and source id, fixed at construction, and bases equality, hash and
 * the text form on all three.
 */
package com.evvelio.xjsp.features;

import java.util.Objects;

/**
 * An error received from the remote endpoint.
 */
public class ImmutableErrorMessage implements ErrorMessage {

    private final long code;
    private final String message;
    private final String sourceId;

    public ImmutableErrorMessage(long code, String message, String sourceId) {
        this.code = code;
        this.message = message;
        this.sourceId = sourceId;
    }

    @Override
    public String getSourceId() {
        return sourceId;
    }

    @Override
    public long getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only to another ImmutableErrorMessage, not to other ErrorMessage implementations.
        // A null message or source id equals null.
        if (obj instanceof ImmutableErrorMessage) {
            ImmutableErrorMessage other = (ImmutableErrorMessage) obj;
            return code == other.code && Objects.equals(message, other.message)
                    && Objects.equals(sourceId, other.sourceId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts a null message and source id, in line with equals.
        return Objects.hash(code, message, sourceId);
    }

    @Override
    public String toString() {
        return "ErrorMessage{code=" + code + ", message=" + message + ", sourceId=" + sourceId + '}';
    }
}
