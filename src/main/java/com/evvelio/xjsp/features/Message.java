package com.evvelio.xjsp.features;

import org.json.simple.JSONObject;

/**
 * An XJSP message. This message may have been received from a remote 
 * XJSP endpoint or it may have been created locally for transmission 
 * to a remote endpoint. All implementations of this interface MUST be
 * immutable.
 */
public interface Message {
    
    /**
     * Returns the identifier associated with this message.
     *
     * @return The message identifier
     */
    public String getId();
    
    /**
     * Returns the type of this message. The type of a message 
     * cannot contain colons (:) neither feature prefixes.
     *
     * @return The message type
     */
    public String getMessageType();
    
    /**
     * Returns the feature of this message.
     *
     * @return The feature of this message
     */
    public String getFeature();
    
    /**
     * Returns the payload of this message. May return null if 
     * the message has no payload.
     *
     * @return The payload of this message or null.
     */
    public Object getPayload();
    
    /**
     * Returns a JSON object formatting this message according
     * to the XJSP specification.
     * 
     * @param fm FeatureMap
     * @return JSON formatted version of this message
     */
    public JSONObject toJSONObject(FeatureMap fm);
}
