/*
 * Decorates an endpoint so that sendMessage and close run while holding the wrapped endpoint's
 * monitor, which makes threads using it take turns; role queries are forwarded without locking.
 */
package com.evvelio.silbops.mapreduce.broker;

import com.evvelio.silbops.api.EndPointException;
import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.msg.Message;

import java.util.Objects;

class SyncEndPoint implements EndPoint {
    private EndPoint delegate;

    SyncEndPoint(EndPoint delegate) {
        this.delegate = Objects.requireNonNull(delegate);
    }

    @Override
    public boolean isPublisher() {
        return delegate.isPublisher();
    }

    @Override
    public boolean isRouter() {
        return delegate.isRouter();
    }

    @Override
    public boolean isSubscriber() {
        return delegate.isSubscriber();
    }

    @Override
    public void sendMessage(Message message) throws EndPointException {
        // Locking the delegate rather than this wrapper also excludes other code that synchronizes
        // on the same endpoint object.
        synchronized (delegate) {
            delegate.sendMessage(message);
        }
    }

    @Override
    public void close() {
        synchronized(delegate){
            delegate.close();
        }
    }
}
