package com.evvelio.silbops.apibroker;

import com.evvelio.silbops.api.EndPointException;
import com.evvelio.silbops.msg.Message;

/**
 * An endpoint that is none of publisher, router or subscriber and drops what it is sent.
 * Subclasses override what they are.
 */
public abstract class AbstractEndPoint implements EndPoint {

    @Override
    public boolean isPublisher() {
        return false;
    }

    @Override
    public boolean isRouter() {
        return false;
    }

    @Override
    public boolean isSubscriber() {
        return false;
    }

    @Override
    public void sendMessage(Message message) throws EndPointException {
    }

    @Override
    public void close() {
    }
}
