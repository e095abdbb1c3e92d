/*
 * A message whose isAdmin() answers true, which is what sends it into StreamManager's scaling
 * checks; the no-argument form uses sequence 0 and ConnectionID(0,0).
 */
package com.evvelio.silbops.mapreduce.message;

import com.evvelio.silbops.mapreduce.ConnectionID;

public class AdminMessage extends MessageImpl {
    
    private static final long serialVersionUID = 1L;

    public AdminMessage() {
        this(new MessageID(0, new ConnectionID(0,0)));
    } 
    
    public AdminMessage(MessageID messageID) {
        super(messageID);
    }

    @Override
    public boolean isAdmin() {
        return true;
    }
}
