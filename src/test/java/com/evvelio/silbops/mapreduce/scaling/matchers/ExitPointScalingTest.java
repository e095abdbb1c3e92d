/*
 * Checks the exit-point scaling state of a matcher against a mocked coordinator and context.
 * Building the state swaps a different operator into the shared AtomicReference, and init reads
 * the access-point and exit-point instance lists. A SCALE_IN or SCALE_OUT then passes the held
 * messages to the original operator, puts it back in the reference, gives the matcher a new
 * ExitPointSelector and counts down the scaling barrier. These events are accepted only when the
 * message layer is EXIT_POINT.
 */
package com.evvelio.silbops.mapreduce.scaling.matchers;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.Matcher;
import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.scaling.BaseStateTest;
import com.evvelio.silbops.mapreduce.scaling.ScalingState;
import com.evvelio.silbops.mapreduce.scaling.matcher.ExitPointScaling;
import com.evvelio.silbops.mapreduce.selectors.ExitPointSelector;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.Mock;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class ExitPointScalingTest extends BaseStateTest {
	@Mock private Coordinator client;
	@Mock private Operator operator;
	
	private String accessPath;
	private String exitPath;
	private AtomicReference<Operator> atomicref;
	
	/**
	 * Only size() is stubbed, so the state under test may use just the number of children; any
	 * other call on the list returns Mockito defaults.
	 */
	@SuppressWarnings("unchecked")
	private List<String> mockListSize(int size) {
		List<String> list = mock(List.class);
		when(list.size()).thenReturn(size);
		return list;
	}
	
	/**
	 * Marks the shared message as coming from the EXIT_POINT layer, which the scaling events need
	 * in order to be accepted.
	 */
	@Before
	public void setUp() {
		accessPath = "/accesspoint/instances";
		exitPath = "/exitpoint/newinstances";
		when(message.get(Key.LAYER, OperatorType.class)).thenReturn(OperatorType.EXIT_POINT);
	}
	
	@Override
	protected ScalingState newInstance() {
		// The reference is built here and starts with the mocked operator, so tests can see what
		// the state puts in it.
		atomicref = new AtomicReference<>(operator);
		return new ExitPointScaling(client , atomicref);
	}
	
	@Test
	public void shouldChangeOperatorWhenInstantiated() {
		assertThat(atomicref.get()).isNotNull().isNotSameAs(operator);
	}
	
	@Test
	public void shouldReadAccessPointAndExitPointNumberWhenInitializing() {
		state.init(context);
		verify(client).getChildren(accessPath);
		verify(client).getChildren(exitPath);
	}
	
	@Test
	public void shouldFlushBufferAndChangeMatcher() throws Exception {
		// With these counts the selector size must be 3 and the barrier count 4, which also shows
		// which coordinator list each value comes from.
		final int accessPoints = 2, exitPoints = 3, matchers = 4;
		List<String> matcherList = mockListSize(matchers);
		when(client.getChildren("/matcher/instances")).thenReturn(matcherList);
		List<String> accessList = mockListSize(accessPoints);
		List<String> exitList = mockListSize(exitPoints);
		
		when(client.getChildren(accessPath)).thenReturn(accessList);
		when(client.getChildren(exitPath)).thenReturn(exitList);
		
		Message notANotification = mock(Message.class);
		Message notification = mock(Message.class);
		// Only this message answers true for the NOTIFICATION key.
		when(notification.containsKey(Key.NOTIFICATION)).thenReturn(true);
		
		Slice first = mock(Slice.class), second = mock(Slice.class);
		Matcher matcher = mock(Matcher.class);
		
		when(context.getMatcher()).thenReturn(matcher);
		when(context.getSlice()).thenReturn(first, second);
		
		state.init(context);
		
		// Messages go to the replacement operator taken from the reference, not to the mock,
		// between init and the scaling event.
		Operator oper = atomicref.get();
		oper.process(first, notification);
		oper.process(first, notANotification);
		oper.process(second, notification);
		
		state.handleMessage(context, message, AdminEvent.SCALE_IN);
		
		// The original operator must get exactly these three calls in this order: the notification
		// from first is never passed on with its slice, and the last call carries a null slice.
		InOrder inOrder = inOrder(operator);
		inOrder.verify(operator).process(first, notANotification);
		inOrder.verify(operator).process(second, notification);
		inOrder.verify(operator).process(null, notification);
		inOrder.verifyNoMoreInteractions();
		
		assertThat(atomicref.get()).isEqualTo(operator);
		
		ArgumentCaptor<ExitPointSelector> captor = ArgumentCaptor.forClass(ExitPointSelector.class);
		verify(matcher).setSelector(captor.capture());
		// With 3 exit instances the new selector size is 3; the barrier counts one per matcher.
		assertThat(captor.getValue().getSize()).isEqualTo(exitPoints);
		
		verify(client).countDownLatch("/scaling/barrier", matchers);
		verify(context).reset();
	}
	
	/**
	 * Here getSlice returns the same slice every time, and the state must reject the scaling event
	 * with IllegalStateException.
	 */
	@Test(expected=IllegalStateException.class)
	public void shouldNotReceiveTwiceMarkerFromSameSlice() {
		Slice slice = mock(Slice.class);
		when(context.getSlice()).thenReturn(slice);
		
		state.init(context);
		
		state.handleMessage(context, message, AdminEvent.SCALE_IN);
	}
	
	@Test
	public void shouldSetErrorStateForWrongEvent() {
		shouldSetErrorStateExceptFor(AdminEvent.SCALE_IN, AdminEvent.SCALE_OUT);
	}
	
	@Test
	public void shouldSetErrorStateForWrongOperator() {
		// Replaces the shared message with one from the ACCESS_POINT layer; with no events
		// exempted, even SCALE_IN and SCALE_OUT must lead to the error state.
		message = mock(Message.class);
		when(message.get(Key.LAYER, OperatorType.class)).thenReturn(OperatorType.ACCESS_POINT);
		
		shouldSetErrorStateExceptFor();
	}
}
