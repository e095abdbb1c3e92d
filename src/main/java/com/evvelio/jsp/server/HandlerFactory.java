/*
 * Builds a Handler from a client's features map, or returns null to give that client none.
 */
package com.evvelio.jsp.server;

import com.evvelio.jsp.Handler;

import java.util.Map;

public interface HandlerFactory {
    
    public Handler getHandler(Map<String,?> features);
    
}
