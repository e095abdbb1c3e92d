/*
 * Exercises ConnectionWriter against a mocked ID-to-endpoint map. A found endpoint must receive a
 * NotifyMsg wrapping the notification, a send failure is logged instead of thrown, and a missing
 * endpoint leads only to the lookup. Null inputs must end in NullPointerException. A fresh writer
 * and mock map are made for every test.
 */
package com.evvelio.silbops.mapreduce.broker;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.evvelio.silbops.api.EndPointException;
import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.LoggerUtils;
import com.evvelio.silbops.model.Notification;
import com.evvelio.silbops.msg.Message;
import com.evvelio.silbops.msg.NotifyMsg;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static org.assertj.core.api.BDDAssertions.then;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class ConnectionWriterTest {

    @Mock
    private Map<ConnectionID, EndPoint> map;
    private ConnectionWriter writer;

    @Before
    public void setUp() {
        MockitoAnnotations.initMocks(this);
        writer = new ConnectionWriter(map);
    }

    @Test
    public void shouldSendNotification() throws EndPointException {
        Notification notification = mock(Notification.class);
        ConnectionID connID = mock(ConnectionID.class);
        EndPoint endpoint = mock(EndPoint.class);
        when(map.get(connID)).thenReturn(endpoint);
        writer.send(connID, notification);

        // The captor grabs the message actually sent so that its wrapped notification can be
        // compared with the input.
        ArgumentCaptor<NotifyMsg> captor = ArgumentCaptor.forClass(NotifyMsg.class);
        verify(endpoint).sendMessage(captor.capture());
        then(captor.getValue().getNotification()).isEqualTo(notification);
    }

    @Test
    public void shouldLogEndpointException() throws EndPointException {
        ConnectionID connID = mock(ConnectionID.class);
        EndPoint endpoint = mock(EndPoint.class);
        // A mocked exception is enough, because the writer only logs it.
        doThrow(mock(EndPointException.class)).when(endpoint).sendMessage(isA(Message.class));
        when(map.get(connID)).thenReturn(endpoint);

        // The list returned for the writer's logger is read after the send; its first entry must
        // be the warning.
        List<ILoggingEvent> list = LoggerUtils.listAppenderFor(ConnectionWriter.class);
        writer.send(connID, mock(Notification.class));

        then(list.get(0).getFormattedMessage()).contains("Exception when sending");
    }

    @Test(expected = NullPointerException.class)
    public void shouldNotSendNullNotification() {
        ConnectionID connID = mock(ConnectionID.class);
        EndPoint endpoint = mock(EndPoint.class);
        when(map.get(connID)).thenReturn(endpoint);
        // The endpoint is found, so the exception must arise while building or sending the message
        // for the null notification.
        writer.send(connID, null);
    }

    @Test
    public void shouldNotSendIfNoEndpointIsFound() {
        ConnectionID connID = mock(ConnectionID.class);
        // The unstubbed mock map returns null for this key, so the writer takes the not-found
        // branch; only the lookup is verified.
        writer.send(connID, mock(Notification.class));
        verify(map).get(connID);
    }

    @Test(expected = NullPointerException.class)
    public void shouldNotAcceptNullMap() {
        new ConnectionWriter(null);
    }
}
