package com.evvelio.silbops.apibroker;

import com.evvelio.silbops.api.EndPointException;
import com.evvelio.silbops.msg.Message;

/**
 * A party connected to a broker: a publisher, a subscriber or another router.
 */
public interface EndPoint {

    boolean isPublisher();

    boolean isRouter();

    boolean isSubscriber();

    void sendMessage(Message message) throws EndPointException;

    void close();
}
