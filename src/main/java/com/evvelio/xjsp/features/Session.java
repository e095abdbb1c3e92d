package com.evvelio.xjsp.features;

import java.io.IOException;

/**
 * Session between the local and remote endpoint. Provides methods to 
 * exchange messages with the remote endpoint.
 */
public interface Session {
    
    /**
     * Attempts to send a message to the remote endpoint.
     * 
     * @param  feature Feature name
     * @param  type Message type
     * @param  payload Payload of the message
     * @throws IOException If the message transmission fails
     */
    public void sendMessage(String feature, String type, Object payload) 
            throws IOException;
    
    /**
     * Attempts to send an error message to the remote endpoint.
     * 
     * @param  errorCode Error code
     * @param  errorMessage Error message
     * @throws IOException If the message transmission fails
     */
    public void sendErrorMessage(int errorCode, String errorMessage) throws IOException;
    
    /**
     * Attempts to send an error message to the remote endpoint.
     * 
     * @param  errorCode Error code
     * @param  errorMessage Error message
     * @param  sourceId Source identifier of the error
     * @throws IOException If the message transmission fails
     */
    public void sendErrorMessage(int errorCode, String errorMessage, String sourceId) 
            throws IOException;
    
    /**
     * Gets a session attribute. Attributes are used to store arbitrary data across 
     * sessions.
     * 
     * @param  attribute Attribute to get
     * @return Value of the attribute or null if it is undefined.
     */
    public Object getAttribute(String attribute);
    
    /**
     * Sets a session attribute.
     * 
     * @param  attribute Attribute to modify
     * @param  value New value for the attribute
     */
    public void setAttribute(String attribute, Object value);
    
    /**
     * Removes a session attribute.
     * 
     * @param  attribute Attribute to remove
     */
    public void removeAttribute(String attribute);
    
    /**
     * Attempts to close the current session with the remote endpoint.
     * 
     * @throws IOException if the session cannot be closed.
     */
    public void close() throws IOException;
}
