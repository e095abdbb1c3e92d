package com.evvelio.silbops.mapreduce.scaling.matchers;

import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.scaling.BaseStateTest;
import com.evvelio.silbops.mapreduce.scaling.ScalingState;
import com.evvelio.silbops.mapreduce.scaling.matcher.ChangeReadyState;

import org.junit.Test;

import static org.mockito.Mockito.verify;

/**
 * CHANGE_MATCHER resets the context and a late SCALE_END is ignored; every other event must put the
 * state into error.
 */
public class ChangeReadyStateTest extends BaseStateTest {
	@Override
	protected ScalingState newInstance() {
		return new ChangeReadyState();
	}
	
	@Test
	public void shouldResetContext() {
		state.handleMessage(context, message, AdminEvent.CHANGE_MATCHER);
		verify(context).reset();
	}
	
	@Test
	public void shouldSetErrorState() {
		shouldSetErrorStateExceptFor(AdminEvent.CHANGE_MATCHER, AdminEvent.SCALE_END);
	}
}
