/*
 * Tests the exit-point boot, with matcher, exit point and connection point as the previous, local
 * and next types. Besides the shared provisioning mocks, it makes the matcher instance path report
 * one child. It then checks that a notification carrying one match reaches the next operator
 * unchanged.
 */
package com.evvelio.silbops.mapreduce.node;

import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.OperatorType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.mockito.BDDMockito;

public class ExitPointBootTest extends AbstractBootTest {

	@Before
	public void setUp() {
		setUpNode(OperatorType.MATCHER, OperatorType.EXIT_POINT, OperatorType.CONNECTION_POINT);

		mockProvisionPathAndSliceData();

		mockNextOperatorSlice();
		mockPrevMatcherSize();

		abstractNode = new ExitPointBoot();

		// Init the abstractNode
		abstractNode.boot(coordinator, sliceID);

		verifyDoneMessage();
	}

	private void mockPrevMatcherSize() {
		// This is the same path ExitPointBoot counts. With one entry in the list, the exit point
		// is built for a single matcher.
		String prevPath = "/matcher/instances";
		List<String> matcherList = new ArrayList<>();
		matcherList.add("prev-matcher");
		BDDMockito.given(coordinator.getChildren(prevPath)).willReturn(matcherList);
	}

	@Test
	public void shouldReceiveNotification() {
		final int sliceID = 0;
		ConnectionID connID = new ConnectionID(11L, sliceID);
		Set<ConnectionID> matches = new HashSet<>();
		matches.add(connID);

		Message notification = createNotification();
		notification = notification.put(Key.MATCHES, matches);
		shouldReceiveMessage(notification, notification);
	}
}
