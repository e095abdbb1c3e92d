/*
 * Checks Matcher's constructors and each message branch against a mocked subscription table:
 * subscribe and unsubscribe reach the table without output, a CONNECTION message removes what the
 * table lists for that endpoint, notifications go out through the current selector, and a message
 * with none of the keys is rejected.
 */
package com.evvelio.silbops.mapreduce.operators;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.broker.tables.SubscriptionTable;
import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.message.Command;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.message.MessageID;
import com.evvelio.silbops.mapreduce.selectors.Selector;
import com.evvelio.silbops.mapreduce.stream.Stream;
import com.evvelio.silbops.model.Context;
import com.evvelio.silbops.model.Notification;
import com.evvelio.silbops.model.Subscription;

import java.util.HashSet;
import java.util.Set;

import org.assertj.core.api.Assertions;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class MatcherTest {
	@Mock
	private Stream output;
	@Mock
	private Selector selector;
	@Mock
	private SubscriptionTable table;

	private Matcher matcher;

	private Matcher newInstance(Selector selector, Stream output, SubscriptionTable table) {
		return new Matcher(selector, output, table);
	}

	@Before
	public void setUp() {
		MockitoAnnotations.initMocks(this);
		matcher = newInstance(selector, output, table);
	}

	@Test(expected = NullPointerException.class)
	public void shouldntAcceptNullSelector() {
		newInstance(null, output, table);
	}

	@Test(expected = NullPointerException.class)
	public void shouldntAcceptNullStream() {
		newInstance(selector, null, table);
	}

	@Test(expected = NullPointerException.class)
	public void shouldntAcceptNullIndex() {
		newInstance(selector, output, null);
	}

	@Test
	public void shouldCreateInstanceWithOutputAndSelector() {
		// The two-argument constructor builds its own table; only a non-null result is asserted.
		Assertions.assertThat(new Matcher(selector, output)).isNotNull();
	}

	/**
	 * containsKey answers false for every key by Mockito default, and the MessageID yields a
	 * connection ID so Matcher can build its endpoint.
	 */
	private Message createMessate() {
		MessageID messageID = Mockito.mock(MessageID.class);
		Message message = Mockito.mock(Message.class);
		Mockito.when(message.getMessageID()).thenReturn(messageID);
		Mockito.when(messageID.getConnectionID()).thenReturn(Mockito.mock(ConnectionID.class));
		return message;
	}

	/**
	 * Marks the message as a subscription with the given command; NOTIFICATION stays false, so
	 * Matcher takes the subscription branch.
	 */
	private Subscription createSubscription(Message message, Command command) {
		Subscription subscription = Mockito.mock(Subscription.class);

		Mockito.when(message.containsKey(Key.SUBSCRIPTION)).thenReturn(true);
		Mockito.when(message.get(Key.SUBSCRIPTION, Subscription.class)).thenReturn(subscription);
		Mockito.when(message.get(Key.COMMAND, Command.class)).thenReturn(command);

		return subscription;
	}

	@Test(expected = IllegalArgumentException.class)
	public void shouldTrowExceptionIfMessagesDoesntHaveNotificationOrSubscription() {
		// No key is set, so all three checks fail and the last branch throws.
		matcher.process(null, createMessate());
	}

	@Test
	public void shouldAddSubscription() {

		Message message = createMessate();
		Subscription subscription = createSubscription(message, Command.SUBSCRIBE);
		matcher.process(null, message);

		// Only the endpoint's type is checked, since LocalEndPoint is private to Matcher.
		Mockito.verify(table).add(Matchers.eq(subscription), Matchers.isA(EndPoint.class));
		// Subscription changes must not send anything downstream.
		Mockito.verifyZeroInteractions(output);
	}

	@Test
	public void shouldRemoveSubscription() {
		Message message = createMessate();
		Subscription subscription = createSubscription(message, Command.UNSUBSCRIBE);
		matcher.process(null, message);

		Mockito.verify(table).remove(Matchers.eq(subscription), Matchers.isA(EndPoint.class));
		Mockito.verifyZeroInteractions(output);
	}

	@Test
	public void shouldRemoveAllSubscriptons() {
		Subscription subscription = Mockito.mock(Subscription.class);
		Set<Subscription> subSet = new HashSet<>();
		subSet.add(subscription);

		Message message = createMessate();
		Mockito.when(message.containsKey(Key.CONNECTION)).thenReturn(true);
		// Any endpoint gets the one-element set, so the removal loop in Matcher runs once.
		Mockito.when(table.inBoundSubscriptions(Matchers.isA(EndPoint.class))).thenReturn(subSet);

		matcher.process(null, message);

		ArgumentCaptor<EndPoint> captor = ArgumentCaptor.forClass(EndPoint.class);
		// The captured endpoint is then required in remove, tying both calls to the same
		// connection.
		Mockito.verify(table).inBoundSubscriptions(captor.capture());
		Mockito.verify(table).remove(subscription, captor.getValue());
	}

	@Test
	public void shouldMatchNotification() {
		Slice slice = Mockito.mock(Slice.class);
		Message message = createMessate();

		setupTableForNotification(message);

		// Stubbing the selector for the original message works because put is stubbed to return
		// that same message.
		Mockito.when(selector.getSlice(message)).thenReturn(slice);

		matcher.process(null, message);

		Mockito.verify(output).send(slice, message);
	}

	@Test
	public void shouldChangeSelector() {
		Slice slice = Mockito.mock(Slice.class);
		Message message = createMessate();

		setupTableForNotification(message);

		Selector newSelector = Mockito.mock(Selector.class);
		Mockito.when(newSelector.getSlice(message)).thenReturn(slice);
		matcher.setSelector(newSelector);
		matcher.process(null, message);

		Mockito.verify(output).send(slice, message);
		// The old selector must be untouched, proving the replacement chose the slice.
		Mockito.verifyZeroInteractions(selector);
	}

	/**
	 * Wires the message as a notification and makes the table answer with the source endpoint
	 * itself, a real LocalEndPoint, so the cast in convertEndPoints succeeds.
	 */
	private void setupTableForNotification(Message message) {
		Notification notification = Mockito.mock(Notification.class);

		Mockito.when(message.containsKey(Key.NOTIFICATION)).thenReturn(true);
		Mockito.when(message.get(Key.NOTIFICATION, Notification.class)).thenReturn(notification);
		// put hands back the same message so send can be verified with it.
		Mockito.when(message.put(Matchers.eq(Key.MATCHES), Matchers.isA(Set.class))).thenReturn(message);

		Mockito.when(table.connectionsToSendPub(Matchers.eq(notification), Matchers.isA(Context.class), Matchers.isA(EndPoint.class)))
				.thenAnswer(new Answer<Set<EndPoint>>() {
					@Override
					public Set<EndPoint> answer(InvocationOnMock invocation) throws Throwable {
						Set<EndPoint> result = new HashSet<>();
						// Index 2 is the third argument, the source endpoint.
						result.add((EndPoint) invocation.getArguments()[2]);
						return result;
					}
				});
	}

}
