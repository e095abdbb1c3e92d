/*
 * Boots an AccessPointBoot against a mocked coordinator, with connection point, access point and
 * matcher as the stage types. Setup checks that boot wrote the "Done" state and watched
 * "/scaling". Each test sends a notification or a subscription and expects the same message,
 * unchanged, at the next operator.
 */
package com.evvelio.silbops.mapreduce.node;

import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.verify;

import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.OperatorType;

import org.apache.zookeeper.Watcher;
import org.junit.Before;
import org.junit.Test;

public class AccessPointBootTest extends AbstractBootTest {

	@Before
	public void setUp() {
		setUpNode(OperatorType.CONNECTION_POINT, OperatorType.ACCESS_POINT, OperatorType.MATCHER);
		mockProvisionPathAndSliceData();
		mockNextOperatorSlice();
		abstractNode = new AccessPointBoot();
		// boot runs in setUp, so a boot failure or a missing stub fails every test before its body
		// runs.
		abstractNode.boot(coordinator, sliceID);
		verifyDoneMessage();
		verify(coordinator).watchPath(eq("/scaling"), isA(Watcher.class));
	}
	
	@Test
	public void shouldReceiveNotification() {
		Message notification = createNotification();
		shouldReceiveMessage(notification, notification);
	}
	
	@Test
	public void shouldReveiceSubscription() {
		Message subscription = createSubscription();
		shouldReceiveMessage(subscription, subscription);
	}
	
}
