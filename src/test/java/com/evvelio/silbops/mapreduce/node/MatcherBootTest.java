/*
 * Tests the matcher boot placed between the access point and the exit point. A notification
 * without matches must reach the next operator with an empty MATCHES set added. A subscription
 * sent to the node must never reach the next operator.
 */
package com.evvelio.silbops.mapreduce.node;

import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.SliceImpl;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.OperatorType;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class MatcherBootTest extends AbstractBootTest {
	@Before
	public void setUp() {
		setUpNode(OperatorType.ACCESS_POINT, OperatorType.MATCHER, OperatorType.EXIT_POINT);

		mockProvisionPathAndSliceData();

		mockNextOperatorSlice();

		abstractNode = new MatcherBoot();

		// Init the abstractNode
		abstractNode.boot(coordinator, sliceID);

		verifyDoneMessage();
	}

	@Test
	public void shouldReceiveNotification() {
		Set<ConnectionID> empty = new HashSet<>();

		Message expected = createNotification().put(Key.MATCHES, empty);

		Message message = createNotification();
		shouldReceiveMessage(message, expected);
	}

	@Test
	public void shouldNotSendSubscription() {
		// The subscription is addressed to the local matcher slice. verifyZeroInteractions then
		// fails on any call at all made on the mocked next operator.
		Slice nextSlice = new SliceImpl(local, sliceID);

		Message subscription = createSubscription();
		sendMessage(nextSlice, subscription);
		abstractNode.close();

		Mockito.verifyZeroInteractions(nextOperator);
	}

}
