/*
 * Checks the state that starts scaling on a matcher. A SCALE_IN or SCALE_OUT counts down the
 * access-point barrier by the number of new matcher instances and installs a new Matcher in the
 * context. It then sets the expected slices, passes messages to the previous matcher and moves the
 * context to ForwardExitPointState. ADD_MATCHER_STATE merges received subscriptions into the
 * context and rechecks readiness. Other events set the error state, and every constructor argument
 * must be non-null.
 */
package com.evvelio.silbops.mapreduce.scaling.matchers;

import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.SliceImpl;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.Matcher;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.scaling.BaseStateTest;
import com.evvelio.silbops.mapreduce.scaling.ScalingState;
import com.evvelio.silbops.mapreduce.scaling.matcher.ForwardExitPointState;
import com.evvelio.silbops.mapreduce.scaling.matcher.StartMatcherScaling;
import com.evvelio.silbops.mapreduce.selectors.Selector;
import com.evvelio.silbops.mapreduce.stream.Stream;
import com.evvelio.silbops.model.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.mockito.Mock;

import static org.mockito.Matchers.isA;
import static org.mockito.Matchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class StartMatcherScalingTest extends BaseStateTest {
	@Mock private Coordinator client;
	@Mock private Selector selector;
	@Mock private Stream output;
	
	private Map<ConnectionID, Set<Subscription>> subsMap;
	
	@Override
	protected ScalingState newInstance() {
		// A fresh map is made for each instance and kept in the field, so shouldScale fills the
		// same map the state holds.
		subsMap = new HashMap<>();
		return new StartMatcherScaling(client, selector, output, subsMap);
	}
	
	@Test
	public void shouldScaleIn() {
		shouldScale(AdminEvent.SCALE_IN);
	}
	
	@Test
	public void shouldScaleOut() {
		shouldScale(AdminEvent.SCALE_OUT);
	}
	
	/**
	 * Shared by both scaling directions; the selector mock routes every message to one slice and
	 * reports that slice as the only one.
	 */
	private void shouldScale(AdminEvent event) {
		Slice slice = mock(Slice.class);
		List<Slice> slices = new ArrayList<>();
		slices.add(slice);
		
		ConnectionID connID = mock(ConnectionID.class);
		// Two subscriptions under one connection; the two process calls expected at the end line
		// up with them.
		Set<Subscription> subSet = new HashSet<>();
		subSet.add(mock(Subscription.class));
		subSet.add(mock(Subscription.class));
		subsMap.put(connID, subSet);
		
		Selector newMatcherSelector = mock(Selector.class);
		when(newMatcherSelector.getSlice(isA(Message.class))).thenReturn(slice);
		when(newMatcherSelector.getAllSlices()).thenReturn(slices);
		when(message.get(Key.MATCHER_SELECTOR, Selector.class)).thenReturn(newMatcherSelector);
		when(message.get(Key.NEW_MATCHER_SELECTOR, Selector.class)).thenReturn(newMatcherSelector);

		Matcher operator = mock(Matcher.class);
		when(context.getMatcher()).thenReturn(operator);
		// The context reports ready and hands back the same subscription map the state was built
		// with.
		when(context.isReady()).thenReturn(true);
		when(context.getSubscriptionMap()).thenReturn(subsMap);
		
		int matchers = mockLatch();
		
		// The current matcher list has one child while the new list has four; the barrier must be
		// counted with four, so the count comes from /matcher/newinstances.
		@SuppressWarnings("unchecked")
		List<String> list = mock(List.class);
		when(list.size()).thenReturn(slices.size());
		when(client.getChildren("/matcher/instances")).thenReturn(list);
		
	
		state.handleMessage(context, message, event);
		verify(client).countDownLatch("/accesspoint/barrier", matchers);
		verify(context).setMatcher(isA(Matcher.class));
		// SCALE_OUT expects every slice from the new selector, SCALE_IN every slice from the
		// previous one; here both selectors are the same mock.
		verify(context).setExpectedSlices(slices);
		verify(context).setState(isA(ForwardExitPointState.class));
		// Both calls go to the previous matcher taken from the context, each with a null slice.
		verify(operator, times(2)).process(isNull(Slice.class), isA(Message.class));
	}

	@SuppressWarnings("unchecked")
	private int mockLatch() {
		// Four new matcher instances, returned so the caller can check the barrier count.
		int matchers = 4;
		List<String> list = mock(List.class);
		when(list.size()).thenReturn(matchers);
		when(client.getChildren("/matcher/newinstances")).thenReturn(list);
		return matchers;
	}
	
	@SuppressWarnings("unchecked")
	@Test
	public void shouldAddMatcherState() {
		// A mock map is enough because the test only checks that the exact map from the message
		// reaches mergeMap.
		Map<ConnectionID, Set<Subscription>> addMap = mock(Map.class);
		when(message.get(Key.MATCHER_STATE, Map.class)).thenReturn(addMap);
		
		state.handleMessage(context, message, AdminEvent.ADD_MATCHER_STATE);
		verify(context).mergeMap(addMap);
		verify(context).isReady();
	}
	
	@Test
	public void shouldSetErrorState() {
		shouldSetErrorStateExceptFor(AdminEvent.SCALE_IN, AdminEvent.SCALE_OUT, AdminEvent.ADD_MATCHER_STATE);
	}
	
	@Test(expected=NullPointerException.class)
	public void shouldNotAcceptNullCoordinator() {
		client = null;
		newInstance();
	}
	
	@Test(expected=NullPointerException.class)
	public void shouldNotAcceptNullSelector() {
		selector = null;
		newInstance();
	}
	
	@Test(expected=NullPointerException.class)
	public void shouldNotAcceptNullStream() {
		output = null;
		newInstance();
	}
	
	/**
	 * The other null tests null one field and reuse newInstance, but newInstance always creates
	 * its own map, so this case calls the constructor directly.
	 */
	@Test(expected=NullPointerException.class)
	public void shouldNotAcceptNullSubscriptionMap() {
		new StartMatcherScaling(client, selector, output, null);
	}
}
