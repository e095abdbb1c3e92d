/*
 * Checks that ExitPoint holds back results until every matcher has reported, then merges and
 * regroups them by slice, and that its constructor rejects non-positive matcher counts and a null
 * stream.
 */
package com.evvelio.silbops.mapreduce.operators;

import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.SliceImpl;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.message.MessageID;
import com.evvelio.silbops.mapreduce.stream.Stream;

import java.util.HashSet;
import java.util.Set;

import org.assertj.core.api.Assertions;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class ExitPointTest {
	private Stream output;
	private int numMatchers;
	private ExitPoint exitPoint;
	
	private ExitPoint newInstance(Stream output, int numMatchers) {
		return new ExitPoint(output, numMatchers);
	}
	
	@Before
	public void setUp() {
		output = Mockito.mock(Stream.class);
		numMatchers = 3;
		exitPoint = newInstance(output, numMatchers);
	}
	
	/**
	 * A mock result carrying only an ID and a MATCHES set; the test's four results share one
	 * MessageID mock so they land in one buffer.
	 */
	private Message createNotification(MessageID messageID, Set<ConnectionID> matches) {
		Message message = Mockito.mock(Message.class);
		Mockito.when(message.getMessageID()).thenReturn(messageID);
		Mockito.when(message.get(Key.MATCHES, Set.class)).thenReturn(matches);
		return message;
	}
	
	private Set<ConnectionID> createMatches(ConnectionID connID, int sliceID) {

		// Stubs the mock's slice so ExitPoint can group it; conn1 is stubbed twice with the same
		// value.
		Mockito.when(connID.getSliceID()).thenReturn(sliceID);

		Set<ConnectionID> matches = new HashSet<>();
		matches.add(connID);
		return matches;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test
	public void shouldSendNotificationWhenAllMessagesArrives() {
		int sliceID = 4;
		MessageID messageID = Mockito.mock(MessageID.class);
		
		ConnectionID conn1 = Mockito.mock(ConnectionID.class);
		ConnectionID conn2 = Mockito.mock(ConnectionID.class);
		
		Message notif0 = createNotification(messageID, createMatches(conn1, sliceID));
		Message notif1 = createNotification(messageID, new HashSet<>());
		Message notif2 = createNotification(messageID, createMatches(conn2, sliceID));
		Message lastNotif = createNotification(messageID, createMatches(conn1, sliceID));
		
		ArgumentCaptor captor = ArgumentCaptor.forClass(Set.class);
		// Captures the set ExitPoint puts under MATCHES; put returns lastNotif itself so the send
		// can be verified against it.
		Mockito.when(lastNotif.put(Matchers.eq(Key.MATCHES), captor.capture())).thenReturn(lastNotif);
		
		
		// Raises the count from 3 to 4 before any message arrives, so the first result creates a
		// DataSet expecting four.
		exitPoint.setMatchersNumber(4);
		exitPoint.process(null, notif0);
		exitPoint.process(null, notif1);
		exitPoint.process(null, notif2);
		// Three of four results are in, remaining is 1 and nothing has been sent.
		Mockito.verifyZeroInteractions(output);
		exitPoint.process(null, lastNotif);
		
		// All IDs share slice 4, so one message goes to connection point 4; the check relies on
		// SliceImpl equality.
		Slice slice = new SliceImpl(OperatorType.CONNECTION_POINT, sliceID);
		Mockito.verify(output).send(slice, lastNotif);
		// conn1 arrived twice and appears once, while the empty result added nothing.
		Assertions.assertThat((Set<ConnectionID>)captor.getValue()).containsOnly(conn1, conn2);
	}
	
	@Test(expected=IllegalArgumentException.class)
	public void shouldNotAcceptZeroMatchers() {
		newInstance(output, 0);
	}
	
	@Test(expected=IllegalArgumentException.class)
	public void shouldNotAcceptNegativeMatchers() {
		newInstance(output, -2);
	}
	
	@Test(expected=NullPointerException.class)
	public void shouldNotAcceptNullOutput() {
		newInstance(null, numMatchers);
	}
}
