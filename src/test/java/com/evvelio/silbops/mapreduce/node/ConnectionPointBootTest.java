/*
 * Tests the connection-point boot, with exit point, connection point and access point as the
 * previous, local and next types. setUp mocks provisioning, boots a ConnectionPointBoot over a
 * mocked map of endpoints and checks the done message. The test sends a notification with one
 * match and expects the matching endpoint to receive a NotifyMsg.
 */
package com.evvelio.silbops.mapreduce.node;

import com.evvelio.silbops.api.EndPointException;
import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.SliceImpl;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.msg.NotifyMsg;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.mockito.BDDMockito;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

public class ConnectionPointBootTest extends AbstractBootTest {

	@Mock
	private ConcurrentHashMap<ConnectionID, EndPoint> map;

	@Mock
	private EndPoint endpoint;

	@Before
	public void setUp() {
		MockitoAnnotations.initMocks(this);
		setUpNode(OperatorType.EXIT_POINT, OperatorType.CONNECTION_POINT,
				OperatorType.ACCESS_POINT);
		mockProvisionPathAndSliceData();

		mockNextOperatorSlice();

		abstractNode = new ConnectionPointBoot(map);

		// Init the abstractNode
		abstractNode.boot(coordinator, sliceID);

		verifyDoneMessage();
	}

	@Test
	public void shouldReceiveNotification() throws EndPointException {
		// This local sliceID shadows the inherited field, so both the connection ID and the target
		// slice use slice 0.
		final int sliceID = 0;
		ConnectionID connID = new ConnectionID(11L, sliceID);
		Set<ConnectionID> matches = new HashSet<>();
		matches.add(connID);

		// The map mock returns the endpoint only for this connection ID, so the NotifyMsg check
		// passes only if the boot looks up exactly that key.
		BDDMockito.given(map.get(connID)).willReturn(endpoint);

		Slice nextSlice = new SliceImpl(local, sliceID);

		Message notification = createNotification();
		notification = notification.put(Key.MATCHES, matches);
		sendMessage(nextSlice, notification);
		abstractNode.close();

		Mockito.verify(endpoint).sendMessage(Matchers.isA(NotifyMsg.class));
	}

}
