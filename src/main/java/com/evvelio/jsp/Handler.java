/*
 * Callback that a session drives: openSession receives the stream back to the peer, handleMessage
 * receives each non-admin message, and closeSession runs at teardown.
 */
package com.evvelio.jsp;

import java.io.IOException;
import java.io.ObjectOutput;

public interface Handler {
    
    public void handleMessage(Message msg);
    public void openSession(ObjectOutput oos) throws IOException;
    public void closeSession();
    
}
