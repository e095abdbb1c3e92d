package com.evvelio.xjsp.errors;

/**
 * Exception caused by an invalid state of the connection, connection errors,
 * timeouts, etc.
 */
public class ConnectionException extends Exception {
    
    private static final long serialVersionUID = 1;

    /** Error */
    private final ConnError error;
    
    /** The message id of the causing message. Set to null if there is no causing message */
    private final String messageId;
    
    /**
     * Builds a new connection exception.
     *
     * @param  messageId Causing message's identifier, if any
     * @param  error Type of error
     * @param  args Placeholder arguments to format the error
     */
    public ConnectionException(String messageId, ConnError error, String ... args) {
        // The cast passes the strings as the argument array itself, so each string fills one %s.
        // Without it, the array could be treated as a single argument.
        super(error.format((Object[]) args));
        this.error = error;
        this.messageId = messageId;
    }
    
    /**
     * Builds a new connection exception without causing message.
     *
     * @param  error Type of error
     * @param  args Placeholder arguments to format the error
     */
    public ConnectionException(ConnError error, String ... args) {
        // A null messageId marks an error that has no causing message.
        this(null, error, args);
    }
    
    /**
     * Gets the numeric code associated with this error.
     * 
     * @return Numeric error code
     */
    public int getErrorCode() {
        return error.getCode();
    }
    
    /**
     * Returns the causing message's identifier, if any, or null if 
     * there is no associated message.
     *
     * @return The causing message's identifier or null if none.
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Gets the ConnError represented by this exception.
     *
     * @return ConnError
     */
    public ConnError getError() {
        return error;
    }
}
