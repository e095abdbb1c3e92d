package com.evvelio.silbops.broker;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.msg.Message;

/**
 * Takes the messages of its connected endpoints.
 */
public interface Broker {

    void connectEndPoint(EndPoint endPoint);

    void disconnectEndPoint(EndPoint endPoint);

    void receiveMessage(Message message, EndPoint endPoint);
}
