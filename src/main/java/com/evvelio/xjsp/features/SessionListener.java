package com.evvelio.xjsp.features;

/**
 * This interface is used to create or delete application-scoped 
 * objects.
 */
public interface SessionListener {
    
    /**
     * Called when a new session is created.
     *
     * @param se The session event
     */
    public void sessionCreated(Session se);
    
    /**
     * Called when a session is invalidated.
     *
     * @param se The session event
     */
    public void sessionDestroyed(Session se);
}
