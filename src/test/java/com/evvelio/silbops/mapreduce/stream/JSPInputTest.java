/*
 * Tests JSPInput, which ties a JSPServer to an Operator: init and destroy start and stop the
 * server, and the constructor registers a HandlerFactory whose handlers pass message content to
 * the operator together with the Slice from the session features. Fresh mocks are built before
 * each test, so every test sees exactly one construction and one addFactory call. Handlers are
 * reached by capturing that factory from the server mock.
 */
package com.evvelio.silbops.mapreduce.stream;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import com.evvelio.jsp.Handler;
import com.evvelio.jsp.Message;
import com.evvelio.jsp.server.HandlerFactory;
import com.evvelio.jsp.server.JSPServer;
import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.operators.Operator;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

public class JSPInputTest {

    @Mock
    private JSPServer server;
    @Mock
    private Operator operator;

    /**
     * Tests that expect an exception must set it before the throwing call, because nothing after
     * the throw runs.
     */
    @Rule
    public ExpectedException thrown = ExpectedException.none();

    private Input input;

    @Before
    public void setUp() {
        MockitoAnnotations.initMocks(this);
        // Mocks must be initialised first; the constructor already calls addFactory, which
        // getHandler later verifies as a single call.
        input = new JSPInput(server, operator);
    }

    @Test
    public void shouldStartServer() {
        input.init();

        verify(server).start();
    }

    @Test
    public void shouldStopServer() {
        input.destroy();

        verify(server).stop();
    }

    /**
     * The factory is only reachable through the constructor's addFactory call, so it is captured
     * from the mock.
     */
    private Handler getHandler(Map<String, ?> features) {
        ArgumentCaptor<HandlerFactory> captor = ArgumentCaptor.forClass(HandlerFactory.class);
        verify(server).addFactory(captor.capture());
        return captor.getValue().getHandler(features);
    }

    @Test
    public void shouldDisposeStateOnClosing() {
        Message msg = mock(Message.class);
        // The content is a silbops Message, so the handler tries to forward it, which is what
        // reaches the cleared operator.
        when(msg.getContent()).thenReturn(mock(com.evvelio.silbops.mapreduce.message.Message.class));

        // Passing the field operator makes the helper verify the same mock that JSPInput was built
        // with.
        Handler hander = checkSliceAndOperator(mock(Slice.class), operator);

        hander.closeSession();

        // closeSession cleared the operator, so handling a message now dereferences null.
        thrown.expect(NullPointerException.class);
        hander.handleMessage(msg);
    }

    /**
     * Sends one message through a handler built with features keyed "Slice", checks that it was
     * forwarded, and returns the handler so callers can continue the session.
     */
    private Handler checkSliceAndOperator(Slice slice, Operator operator) {
        Map<String, Object> map = new HashMap<>();
        map.put("Slice", slice);
        Handler hander = getHandler(map);

        Message msg = mock(Message.class);
        com.evvelio.silbops.mapreduce.message.Message content = mock(com.evvelio.silbops.mapreduce.message.Message.class);
        when(msg.getContent()).thenReturn(content);

        hander.handleMessage(msg);

        // The handler must forward the exact slice from the features together with the message
        // content.
        verify(operator).process(slice, content);

        return hander;
    }

    @Test
    public void shouldIgnoreUnknownMessageTypes() {
        // An empty features map has no Slice entry.
        Handler hander = getHandler(new HashMap<>());

        Message msg = mock(Message.class);
        // A bare mock's getContent returns null, which is not a silbops Message, so nothing
        // reaches the operator.
        hander.handleMessage(msg);

        verifyZeroInteractions(operator);
    }

    @Test
    public void shouldDoNothingWhenOpeningSession() throws IOException {
        Handler hander = getHandler(new HashMap<>());

        ObjectOutput output = mock(ObjectOutput.class);
        hander.openSession(output);

        // Opening a session must not write anything to the output stream.
        verifyZeroInteractions(output);
    }

    @Test
    public void shouldNotAcceptNullOperator() {
        thrown.expect(NullPointerException.class);

        new JSPInput(server, null);
    }

    @Test
    public void shouldNotAcceptNullServer() {
        thrown.expect(NullPointerException.class);

        // A null server fails when the constructor registers its factory.
        new JSPInput(null, operator);
    }

}
