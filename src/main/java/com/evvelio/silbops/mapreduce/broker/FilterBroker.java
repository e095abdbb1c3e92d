/*
 * Wraps another broker and forwards only subscribe, unsubscribe and publish messages to it.
 * Messages of any other type are dropped with an info log entry. Connecting and disconnecting
 * endpoints is passed through unchanged, so the delegate still learns of every endpoint even when
 * that endpoint's messages are filtered out.
 */
package com.evvelio.silbops.mapreduce.broker;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.broker.Broker;
import com.evvelio.silbops.model.MessageType;
import com.evvelio.silbops.msg.Message;

import java.util.EnumSet;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterBroker implements Broker {

    private static final Logger logger = LoggerFactory.getLogger(FilterBroker.class);
    private Broker delegate;
    /**
     * Message types allowed through; set once in the constructor.
     */
    private EnumSet<MessageType> supported;

    public FilterBroker(Broker delegate) {
        this.delegate = Objects.requireNonNull(delegate);
        supported = EnumSet.of(MessageType.SUBSCRIBE, MessageType.UNSUBSCRIBE, MessageType.PUBLISH);
    }

    @Override
    public void connectEndPoint(EndPoint endPoint) {
        delegate.connectEndPoint(endPoint);
    }

    @Override
    public void disconnectEndPoint(EndPoint endPoint) {
        delegate.disconnectEndPoint(endPoint);
    }

    @Override
    public void receiveMessage(Message message, EndPoint endPoint) {
        if(supported.contains(message.getType())){
            delegate.receiveMessage(message, endPoint);
        } else {
            // Nothing is sent back to the endpoint, so the drop shows only in the log.
            logger.info("Drop {} message from {}", message.getType(), endPoint);
        }
    }
}
