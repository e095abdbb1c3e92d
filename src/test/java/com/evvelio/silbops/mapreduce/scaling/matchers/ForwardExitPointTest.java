/*
 * Checks the matcher state that forwards exit-point changes. CHANGE_MATCHER_ON_EXIT_POINT sends
 * the message to the EXIT_POINT broadcast slice on the output stream and moves the context to
 * ChangeReadyState. CHANGE_MATCHER also moves to that state, and every other event sets the error
 * state.
 */
package com.evvelio.silbops.mapreduce.scaling.matchers;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.SliceImpl;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.scaling.BaseStateTest;
import com.evvelio.silbops.mapreduce.scaling.ScalingState;
import com.evvelio.silbops.mapreduce.scaling.matcher.ChangeReadyState;
import com.evvelio.silbops.mapreduce.scaling.matcher.ForwardExitPointState;
import com.evvelio.silbops.mapreduce.stream.Stream;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.verify;

public class ForwardExitPointTest extends BaseStateTest {
	@Mock
	private Stream output;
	
	@Override
	protected ScalingState newInstance() {
		return new ForwardExitPointState(output);
	}
	
	/**
	 * The constructor must reject a null output stream with NullPointerException before any event
	 * is handled.
	 */
	@Test(expected=NullPointerException.class)
	public void shouldNotAcceptNullStream() {
		output = null;
		newInstance();
	}
	
	@Test
	public void shouldSetErrorState() {
		shouldSetErrorStateExceptFor(AdminEvent.CHANGE_MATCHER_ON_EXIT_POINT, AdminEvent.CHANGE_MATCHER);
	}

	@Test
	public void shouldForwardBroadcastMessageAndChangeState() {
		state.handleMessage(context, message, AdminEvent.CHANGE_MATCHER_ON_EXIT_POINT);
		// The captor records which slice the message was sent to, so it can be compared with the
		// broadcast slice for EXIT_POINT.
		ArgumentCaptor<Slice> captor = ArgumentCaptor.forClass(Slice.class);
		
		verify(output).send(captor.capture(), eq(message));
		verify(context).setState(isA(ChangeReadyState.class));
		assertThat(captor.getValue()).isEqualTo(SliceImpl.getBroadcast(OperatorType.EXIT_POINT));
	}
	
	@Test
	public void shouldChangeStateAndHandleMessage() {
		// Only the state change is checked; nothing is verified about the output stream for this
		// event.
		state.handleMessage(context, message, AdminEvent.CHANGE_MATCHER);
		
		verify(context).setState(isA(ChangeReadyState.class));
	}
}
