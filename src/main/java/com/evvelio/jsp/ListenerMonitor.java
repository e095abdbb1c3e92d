/*
 * Callback a ServerListener invokes when its session ends, so the server can drop it.
 */
package com.evvelio.jsp;

import com.evvelio.jsp.server.ServerListener;

public interface ListenerMonitor {
    
    public void notifyListenerEnd(ServerListener client);
    
}
