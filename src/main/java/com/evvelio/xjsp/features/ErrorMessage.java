package com.evvelio.xjsp.features;

/**
 * XJSP connection error message descriptor. 
 * <p>
 * Any implementation of this interface must provide equals and hashCode
 * methods.
 */
public interface ErrorMessage {
    
    /**
     * Returns the source id of this error, if any. Null is returned
     * if the source have not provided a source id. 
     * 
     * @return The source, if any, null otherwise.
     */
    public String getSourceId();
    
    /**
     * Returns the error code.
     * 
     * @return The error code
     */
    public long getCode();
    
    /**
     * Returns the error message.
     * 
     * @return The error message
     */
    public String getMessage();
}
