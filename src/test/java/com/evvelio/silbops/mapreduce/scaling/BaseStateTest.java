package com.evvelio.silbops.mapreduce.scaling;

import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.Message;

import java.util.Arrays;
import java.util.EnumSet;

import org.junit.Before;
import org.mockito.MockitoAnnotations;

/**
 * Test helper for the scaling states: a state from newInstance(), a mock context and a mock
 * message.
 */
public abstract class BaseStateTest {

    protected ScalingState state;
    protected ScalingContext context;
    protected Message message;

    protected abstract ScalingState newInstance();

    @Before
    public void setUpState() {
        MockitoAnnotations.initMocks(this);
        context = mock(ScalingContext.class);
        message = mock(Message.class);
        state = newInstance();
    }

    /**
     * Every event but the given ones must put the context into an ErrorState.
     */
    protected void shouldSetErrorStateExceptFor(AdminEvent... allowed) {
        EnumSet<AdminEvent> events = EnumSet.allOf(AdminEvent.class);
        events.removeAll(Arrays.asList(allowed));
        for (AdminEvent event : events) {
            state.handleMessage(context, message, event);
            verify(context).setState(isA(ErrorState.class));
            org.mockito.Mockito.reset(context);
        }
    }
}
