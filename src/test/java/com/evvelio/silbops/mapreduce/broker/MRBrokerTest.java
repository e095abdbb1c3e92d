/*
 * Tests MRBroker with every collaborator mocked, including the shared ID-to-endpoint map, one
 * endpoint and one ConnectionID. It checks ID assignment on connect, and cleanup and subscriber
 * notification on disconnect. It checks that messages are converted and processed, that unknown or
 * null endpoints leave the mocks untouched, and that each constructor argument must be non-null.
 */
package com.evvelio.silbops.mapreduce.broker;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.broker.Broker;
import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.ConnectionIDSeq;
import com.evvelio.silbops.mapreduce.message.Converter;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.Operator;

import java.util.concurrent.ConcurrentMap;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

public class MRBrokerTest {

    @Mock
    private ConnectionIDSeq connIDSeq;
    @Mock
    private Converter converter;
    @Mock
    private Operator operator;
    @Mock
    private ConcurrentMap<ConnectionID, EndPoint> map;
    @Mock
    private EndPoint endpoint;
    @Mock
    private ConnectionID connID;
    private Broker broker;

    @Before
    public void setUp() {
        MockitoAnnotations.initMocks(this);
        broker = newInstance(connIDSeq, converter, operator, map);
    }

    private MRBroker newInstance(ConnectionIDSeq connIDSeq, Converter converter, Operator operator, ConcurrentMap<ConnectionID, EndPoint> map) {
        return new MRBroker(connIDSeq, converter, operator, map);
    }

    @Test
    public void shouldNotConnectNullEndpoint() {
        broker.connectEndPoint(null);
        // A null endpoint must not reach the shared map.
        verifyZeroInteractions(map);
    }

    @Test
    public void shouldCreateConnectionIDForNewEndpoint() {
        addEndpoint();
    }

    private void addEndpoint() {
        // Shared step: the sequencer hands out the mock ID, and the map must receive it paired
        // with some EndPoint. isA is used because the broker stores a wrapper, not the mock
        // itself.
        when(connIDSeq.next()).thenReturn(connID);
        broker.connectEndPoint(endpoint);
        verify(map).put(eq(connID), isA(EndPoint.class));
    }

    @Test
    public void shouldIgnoreDisconnectionForMissingConnectionID() {
        broker.disconnectEndPoint(endpoint);
        // The endpoint was never connected, so the broker has no ID for it and leaves the map
        // alone.
        verifyZeroInteractions(map);
    }

    @Test
    public void shouldCloseConnectionIDWhenDisconnecting() {
        checkDisconnect();
    }

    @Test
    public void shouldCloseConnectionAndRemoveSubscription() {
        Message msg = mock(Message.class);
        // put returns the same mock, so the message the operator receives is the one the converter
        // produced.
        when(msg.put(Key.CONNECTION, connID)).thenReturn(msg);
        when(endpoint.isSubscriber()).thenReturn(true);
        // Matches any broker message that comes with the mock ID, since the broker builds the
        // empty message itself.
        when(converter.toMapReduce(isA(com.evvelio.silbops.msg.Message.class), eq(connID))).thenReturn(msg);
        checkDisconnect();
        verify(operator).process(null, msg);
    }

    /**
     * Connects first so that the endpoint has an ID. In the plain disconnect test isSubscriber is
     * unstubbed and returns false, so the operator branch is skipped.
     */
    private void checkDisconnect() {
        when(connIDSeq.next()).thenReturn(connID);
        broker.connectEndPoint(endpoint);
        broker.disconnectEndPoint(endpoint);
        verify(endpoint).close();
        verify(map).remove(connID);
    }

    @Test
    public void shouldNotCreateNewConnectionIDForSameEndpoint() {
        addEndpoint();

        // Clears the interactions recorded by the first connect, so only the second connect is
        // checked.
        reset(connIDSeq, map);
        broker.connectEndPoint(endpoint);
        verifyZeroInteractions(connIDSeq, map);
    }

    @Test
    public void shouldSendConvertedMessage() {
        addEndpoint();
        com.evvelio.silbops.msg.Message message = mock(com.evvelio.silbops.msg.Message.class);
        Message msg = mock(Message.class);
        // isA matches the ID the broker looked up, which is the mock returned by the sequencer.
        when(converter.toMapReduce(eq(message), isA(ConnectionID.class))).thenReturn(msg);
        broker.receiveMessage(message, endpoint);
        verify(operator).process(null, msg);
    }

    @Test
    public void shouldNotConvertIFNoConnectionIDIsFound() {
        broker.receiveMessage(mock(com.evvelio.silbops.msg.Message.class), endpoint);
        verifyZeroInteractions(operator, converter);
    }

    @Test(expected = NullPointerException.class)
    public void shouldNotAcceptNullConnectionIDSeq() {
        newInstance(null, converter, operator, map);
    }

    @Test(expected = NullPointerException.class)
    public void shouldNotAcceptNullConverter() {
        newInstance(connIDSeq, null, operator, map);
    }

    @Test(expected = NullPointerException.class)
    public void shouldNotAcceptNullOperator() {
        newInstance(connIDSeq, converter, null, map);
    }

    @Test(expected = NullPointerException.class)
    public void shouldNotAcceptNullConcurrentMap() {
        newInstance(connIDSeq, converter, operator, null);
    }
}
