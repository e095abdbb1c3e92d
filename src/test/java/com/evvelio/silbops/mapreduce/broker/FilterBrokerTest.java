/*
 * Verifies that FilterBroker passes connect and disconnect straight through, forwards each
 * supported message type to the delegate, and drops every other type with a log entry. The
 * supported set is rebuilt here with the same three types the filter uses, so the two must change
 * together.
 */
package com.evvelio.silbops.mapreduce.broker;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.broker.Broker;
import com.evvelio.silbops.mapreduce.LoggerUtils;
import com.evvelio.silbops.model.MessageType;
import com.evvelio.silbops.msg.Message;

import java.util.EnumSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static org.assertj.core.api.BDDAssertions.then;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

public class FilterBrokerTest {

    @Mock
    private EndPoint endpoint;
    @Mock
    private Broker delegate;
    private Broker filter;
    private EnumSet<MessageType> supported;

    @Before
    public void setUp() {
        MockitoAnnotations.initMocks(this);
        supported = EnumSet.of(MessageType.SUBSCRIBE, MessageType.UNSUBSCRIBE, MessageType.PUBLISH);
        filter = new FilterBroker(delegate);
    }

    @Test
    public void shouldDelegateConnectAndDisconnect() {
        // Both calls run before the checks, and each must reach the delegate with the same
        // endpoint.
        filter.connectEndPoint(endpoint);
        filter.disconnectEndPoint(endpoint);
        verify(delegate).connectEndPoint(endpoint);
        verify(delegate).disconnectEndPoint(endpoint);
    }

    @Test
    public void shouldAcceptSupportedMessages() {
        for (MessageType type : supported) {
            // A new mock for each type keeps each verify call to exactly one forwarded message.
            Message message = mock(Message.class);
            when(message.getType()).thenReturn(type);
            filter.receiveMessage(message, endpoint);
            verify(delegate).receiveMessage(message, endpoint);
        }
    }

    @Test
    public void shouldNotAcceptUnsupportedMessages() {
        List<ILoggingEvent> list = LoggerUtils.listAppenderFor(FilterBroker.class);
        // Every MessageType that is not in the supported set.
        EnumSet<MessageType> unsupported = EnumSet.complementOf(supported);
        for (MessageType type : unsupported) {
            Message message = mock(Message.class);
            when(message.getType()).thenReturn(type);
            filter.receiveMessage(message, endpoint);

            // The newest log entry must be the drop notice for the type just sent.
            String lastLog = list.get(list.size() - 1).getFormattedMessage();
            then(lastLog).contains("Drop").contains(type.toString());
        }
        // Checked after the loop: no unsupported message reached the delegate in any form.
        verifyZeroInteractions(delegate);
        // Exactly one log entry per dropped message, no more.
        then(list.size()).isEqualTo(unsupported.size());
    }

    @Test(expected = NullPointerException.class)
    public void shouldNotAcceptNullDelegateBroker() {
        new FilterBroker(null);
    }
}
