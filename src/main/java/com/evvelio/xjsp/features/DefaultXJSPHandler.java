package com.evvelio.xjsp.features;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of the XJSP feature.
 */
public class DefaultXJSPHandler implements FeatureHandler {
    
    private static final Logger logger = LoggerFactory.getLogger(DefaultXJSPHandler.class);
    
    @Override
    public void handleMessage(Message fragment, Session conn) throws Exception {
        // Putting the constant first means a null type falls through to the warning branch.
        if ("error".equals(fragment.getMessageType())) {
            ErrorMessage msg;
            try {
                msg = toErrorMessage(fragment.getPayload());
            } catch(IllegalArgumentException ex) {
                logger.error("Malformed error message", ex);
                return;
            }
            // Only well-formed error payloads reach doHandleError.
            doHandleError(msg, conn);
        } else {
            logger.warn("Unhandled xjsp message of type {}",
                    fragment.getMessageType());
        }
    }
    
    /**
     * Processes an error message sent from the remote endpoint. Default 
     * implementation just logs the message.
     * 
     * @param msg Error message received
     * @param conn Active connection
     */
    public void doHandleError(ErrorMessage msg, Session conn) throws Exception {
        // Subclasses override this to react to errors from the remote endpoint.
        logger.warn("Unhandled error message {}", msg);
    }
    
    /**
     * Casts the given payload into an ErrorMessage.
     * 
     * @param payload JSON value to cast
     * @return The ErrorMessage value
     * @throws IllegalArgumentException if the payload has not a valid format
     */
    private ErrorMessage toErrorMessage(Object payload) 
            throws IllegalArgumentException {  
        try {
            JSONObject obj = (JSONObject)payload;
            // json-simple parses JSON integers as Long. A code of any other type ends in a
            // ClassCastException, a missing payload or code in a NullPointerException.
            long code = (Long) obj.get("code");
            String message = (String) obj.get("message");
            String id = null;
            
            // The id is optional. When absent, the error has a null source id.
            if (obj.containsKey("id")) {
                id = (String) obj.get("id");
            }
            
            return new ImmutableErrorMessage(code, message, id);
        } catch(ClassCastException | NullPointerException ex) {
            // handleMessage catches this, logs it and drops the message.
            throw new IllegalArgumentException("Malformed error message");
        }
    }

    @Override
    public String getFeatureName() {
        return "xjsp";
    }
}
