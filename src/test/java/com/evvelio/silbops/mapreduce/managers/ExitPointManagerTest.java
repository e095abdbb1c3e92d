/*
 * Tests that the exit point manager passes ordinary messages to its operator and rejects admin
 * messages whose event is not CHANGE_MATCHER_ON_EXIT_POINT. It also checks that the manager counts
 * down the access point barrier once it has seen one change message per current matcher.
 * Coordinator child counts are stubbed with mocked lists where only size is set.
 */
package com.evvelio.silbops.mapreduce.managers;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.ExitPoint;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

/**
 * Tests {@link ExitPointManager}.
 */
public class ExitPointManagerTest {

	@Mock
	private Coordinator client;
	
	@Mock
	private ExitPoint operator;
	
	private ExitPointManager exitPointManager;
	
	/**
	 * Current matcher count; shouldSendScaleEndSignal sends exactly this many change messages.
	 */
	private int matchers;
	
	private ExitPointManager newInstance(Coordinator client, ExitPoint operator) {
		return new ExitPointManager(client, operator);
	}
	
	private List<String> mockListSize(int size) {
		List<String> list = mock(List.class);
		when(list.size()).thenReturn(size);
		return list;
	}
	
	@Before
	public void setUp() {
		MockitoAnnotations.initMocks(this);

		matchers = 2;
		List<String> list = mockListSize(matchers);
		when(client.getChildren("/matcher")).thenReturn(list);
		
		exitPointManager = newInstance(client, operator);
	}
	
	@Test(expected=IllegalArgumentException.class)
	public void shouldThrowExceptionWithWrongAdminEvent() {
		// A null event fails the equality check, so IllegalArgumentException is thrown before the
		// null slice could matter.
		exitPointManager.process(null, createMessage(null));
	}
	
	private Message createMessage(AdminEvent event) {
		Message message = mock(Message.class);
		when(message.isAdmin()).thenReturn(true);
		when(message.get(Key.ADMIN_EVENT, AdminEvent.class))
				.thenReturn(event);
		return message;
	}
	
	@Test
	public void shouldSendScaleEndSignal() {
		Message message = createMessage(AdminEvent.CHANGE_MATCHER_ON_EXIT_POINT);
		
		int exitPoints = 1;
		int newMatchers = instrumentClient(exitPoints);
		
		// With 2 current matchers, the first message sets the counter to 2 and leaves 1, and the
		// second reaches 0 and signals the end.
		for (int i = 0; i < matchers; i++) {
			exitPointManager.process(null, message);
		}
		
		// The operator receives the new count 5 (2 + 3), read once from /matcher/newinstances on
		// the first message.
		verify(operator).setMatchersNumber(newMatchers);
		// The barrier is counted down using the single stubbed exit point.
		verify(client).countDownLatch("/accesspoint/barrier", exitPoints);
	}
	
	@Test(expected=IllegalArgumentException.class)
	public void shouldThrowExceptionIfIncorrectAdminEvent() {
		Message message = createMessage(null);
		exitPointManager.process(null, message);
	}

	/**
	 * Stubs the new, current and exit point child counts that one full round reads, and returns
	 * the new matcher count for verification.
	 */
	private int instrumentClient(int exitPoints) {
		int newMatchers = matchers + 3;
		String matcherPathNew     = "/matcher/newinstances";
		String matcherPathCurrent = "/matcher/instances";
		String exitPointPath      = "/exitpoint/instances";
		List<String> listMatcherNew     = mockListSize(newMatchers);
		List<String> listMatcherCurrent = mockListSize(matchers);
		List<String> listExitPoint      = mockListSize(exitPoints);
		
		when(client.getChildren(matcherPathNew))    .thenReturn(listMatcherNew);
		when(client.getChildren(matcherPathCurrent)).thenReturn(listMatcherCurrent);
		when(client.getChildren(exitPointPath))     .thenReturn(listExitPoint);
		return newMatchers;
	}
	
	@Test
	public void shouldDelegateMessagesToOperator() {
		Slice slice = mock(Slice.class);
		// isAdmin is not stubbed, so it returns false and the message must be handed to the
		// operator unchanged.
		Message message = mock(Message.class);
		
		exitPointManager.process(slice, message);
		
		verify(operator).process(slice, message);
	}
	
	@Test(expected=NullPointerException.class)
	public void shouldNotAcctptNullCoordinator() {
		newInstance(null, operator);
	}
	
	@Test(expected=NullPointerException.class)
	public void shouldNotAcceptNullOperator() {
		newInstance(client, null);
	}
}
