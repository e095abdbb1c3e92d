package com.evvelio.xjsp.features;

/**
 * A FeatureHandler is the entity in charge of 
 * processing the incoming messages of a 
 * feature.
 * <p>
 * A feature handler should keep all message 
 * processing code thread-safe, as two different 
 * threads may be assigned to the same feature.
 */
public interface FeatureHandler {
    
    /**
     * Handles a message. The connection handler is notified immediately after a 
     * message has been received and fully parsed.
     * 
     * Multiple calls of this method will not be performed concurrently except on 
     * different feature ranges.
     * 
     * Message processing code should be thread-safe.
     * 
     * @param  message Received message
     * @param  conn Active session
     * @throws Exception If something goes wrong with the message processing
     */
    public void handleMessage(Message message, Session conn) throws Exception;

    /**
     * Returns the unique name of this feature.
     * 
     * @return A unique feature name. 
     */
    public String getFeatureName();
}
