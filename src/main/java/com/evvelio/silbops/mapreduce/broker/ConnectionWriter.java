/*
 * Delivers a notification to the endpoint registered under a connection ID by wrapping it in a
 * NotifyMsg. A missing endpoint or a failed send is logged as a warning and is never thrown to the
 * caller.
 */
package com.evvelio.silbops.mapreduce.broker;

import com.evvelio.silbops.api.EndPointException;
import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.model.Notification;
import com.evvelio.silbops.msg.NotifyMsg;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionWriter {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionWriter.class);
    /**
     * Map from connection ID to endpoint, supplied by the caller and only read here.
     */
    private Map<ConnectionID, EndPoint> connToEndpoint;

    public ConnectionWriter(Map<ConnectionID, EndPoint> map) {
        connToEndpoint = Objects.requireNonNull(map);
    }

    public void send(ConnectionID connID, Notification notification) {
        EndPoint endpoint = connToEndpoint.get(connID);
        if (endpoint != null) {
            try {
                endpoint.sendMessage(new NotifyMsg(notification));
            } catch (EndPointException ex) {
                // The exception is passed to the logger as its last argument so that its stack
                // trace is kept.
                logger.warn(new StringBuilder("Exception when sending ").append(notification).append(" to ").append(endpoint).toString(), ex);
            }
        } else {
            logger.warn("Endpoint not found for {}", connID);
        }
    }
}
