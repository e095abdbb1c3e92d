/*
 * Bridges broker endpoints into the map-reduce pipeline. On connect, each endpoint gets one
 * ConnectionID from the sequencer, stored in a private reverse map and in the caller's concurrent
 * map with the endpoint wrapped in a SyncEndPoint. Messages from known endpoints are converted
 * with their ID and passed to the operator. Disconnect undoes both entries and closes the
 * endpoint.
 */
package com.evvelio.silbops.mapreduce.broker;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.broker.Broker;
import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.ConnectionIDSeq;
import com.evvelio.silbops.mapreduce.message.Converter;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.msg.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;

import org.json.simple.JSONObject;

public class MRBroker implements Broker {

    private Map<EndPoint, ConnectionID> endpointToConn;
    private ConcurrentMap<ConnectionID, EndPoint> connToEndpoint;
    private ConnectionIDSeq sequencer;
    private Converter converter;
    private Operator operator;

    public MRBroker(ConnectionIDSeq sequencer, Converter conv, Operator operator, ConcurrentMap<ConnectionID, EndPoint> connToEndpoint) {
        this.sequencer = Objects.requireNonNull(sequencer);
        converter = Objects.requireNonNull(conv);
        this.operator = Objects.requireNonNull(operator);
        this.connToEndpoint = Objects.requireNonNull(connToEndpoint);
        endpointToConn = new HashMap<>();
    }

    @Override
    public void connectEndPoint(EndPoint endPoint) {
        if (endPoint != null) {
            ConnectionID connID = endpointToConn.get(endPoint);
            // Connecting an endpoint that is already known keeps its first ID and takes no new one
            // from the sequencer.
            if (connID == null) {
                connID = sequencer.next();
                endpointToConn.put(endPoint, connID);
                connToEndpoint.put(connID, new SyncEndPoint(endPoint));
            }
        }
    }

    @Override
    public void disconnectEndPoint(EndPoint endPoint) {
        // Null or unknown endpoints yield null here, because connect never stores null, so nothing
        // else happens.
        ConnectionID connID = endpointToConn.remove(endPoint);
        if (connID != null) {
            connToEndpoint.remove(connID);
            endPoint.close();
            if (endPoint.isSubscriber()) {
                // Message with a null JSON payload, so the converted message holds no content
                // beyond what the converter and the CONNECTION key add for a departing subscriber.
                Message empty = new Message() {
                    @Override
                    public JSONObject getPayloadAsJSON() {
                        return null;
                    }
                };
                com.evvelio.silbops.mapreduce.message.Message msg = converter.toMapReduce(empty, connID);
                // The result of put is kept, so the tagged message is the one that reaches the
                // operator.
                msg = msg.put(Key.CONNECTION, connID);
                operator.process(null, msg);
            }
        }
    }

    @Override
    public void receiveMessage(Message message, EndPoint endPoint) {
        ConnectionID connID = endpointToConn.get(endPoint);
        if (connID != null) {
            operator.process(null, converter.toMapReduce(message, connID));
        }
    }
}
