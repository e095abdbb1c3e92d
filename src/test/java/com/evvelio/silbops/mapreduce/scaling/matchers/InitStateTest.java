/*
 * Tests the initial matcher scaling state, which chooses its next state from the event and the
 * message's layer. A MATCHER layer with SCALE_IN, SCALE_OUT or ADD_MATCHER_STATE moves the context
 * to StartMatcherScaling. An EXIT_POINT layer with SCALE_IN hands the wrapped matcher to the
 * context and moves it to ExitPointScaling. An ACCESS_POINT layer, or a SCALE_END event, leaves
 * the context untouched. Any other event must put the state into error.
 */
package com.evvelio.silbops.mapreduce.scaling.matchers;

import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.operators.Matcher;
import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.scaling.BaseStateTest;
import com.evvelio.silbops.mapreduce.scaling.ScalingState;
import com.evvelio.silbops.mapreduce.scaling.matcher.ExitPointScaling;
import com.evvelio.silbops.mapreduce.scaling.matcher.InitialState;
import com.evvelio.silbops.mapreduce.scaling.matcher.StartMatcherScaling;
import com.evvelio.silbops.mapreduce.selectors.Selector;
import com.evvelio.silbops.mapreduce.stream.Stream;
import com.evvelio.silbops.model.Subscription;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.mockito.Mock;

import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

public class InitStateTest extends BaseStateTest {
	@Mock private Selector selector;
	@Mock private Stream output;
	@Mock private Coordinator client;
	@Mock private Map<ConnectionID, Set<Subscription>> map;
	@Mock private Matcher matcherInstance;
	private AtomicReference<Operator> matcher;
	
	@Override
	protected ScalingState newInstance() {
		// Wraps the mock matcher so the exit-point test can check that this exact instance is
		// handed to the context.
		matcher = new AtomicReference<>(matcherInstance);
		return new InitialState(selector, output, client, matcher, map);
	}
	
	@Test
	public void checkStartMatcherScaling() {
		when(message.get(Key.LAYER, OperatorType.class)).thenReturn(OperatorType.MATCHER);
		when(message.get(Key.MATCHER_SELECTOR, Selector.class)).thenReturn(mock(Selector.class));
		when(message.get(Key.NEW_MATCHER_SELECTOR, Selector.class)).thenReturn(mock(Selector.class));
		// Each of these three events must move a MATCHER-layer message to StartMatcherScaling, so
		// all three run against the same state and context mocks.
		EnumSet<AdminEvent> valid = EnumSet.of(AdminEvent.SCALE_IN, AdminEvent.SCALE_OUT, AdminEvent.ADD_MATCHER_STATE);
		
		for (AdminEvent event : valid)
			state.handleMessage(context, message, event);
		
		// One setState call per event, here three in all, shows that no valid event was dropped or
		// sent to a different state.
		verify(context, times(valid.size())).setState(isA(StartMatcherScaling.class));
	}
	
	@Test
	public void shouldStartExitPointScaling() {
		when(message.get(Key.LAYER, OperatorType.class)).thenReturn(OperatorType.EXIT_POINT);
		
		state.handleMessage(context, message, AdminEvent.SCALE_IN);
		
		// The context must receive the exact instance held in the reference.
		verify(context).setMatcher(matcherInstance);
		verify(context).setState(isA(ExitPointScaling.class));
	}
	
	@Test
	public void shouldDoNothingIfOperatoTypeIsWrong() {
		when(message.get(Key.LAYER, OperatorType.class)).thenReturn(OperatorType.ACCESS_POINT);
		
		state.handleMessage(context, message, AdminEvent.SCALE_IN);
		
		// A wrong layer gives no error either: the context gets no call at all.
		verifyZeroInteractions(context);
	}
	
	@Test
	public void shouldDoNothingIfEventTypeIsScaleEnd() {
		// The layer is not stubbed here, so SCALE_END is ignored before any layer matters.
		state.handleMessage(context, message, AdminEvent.SCALE_END);
		
		verifyZeroInteractions(context);
	}
	
	@Test
	public void shouldSetErrorState() {
		// The four excluded events are the ones the tests above handle or ignore.
		shouldSetErrorStateExceptFor(AdminEvent.SCALE_IN, AdminEvent.SCALE_OUT, AdminEvent.ADD_MATCHER_STATE, AdminEvent.SCALE_END);
	}
}
