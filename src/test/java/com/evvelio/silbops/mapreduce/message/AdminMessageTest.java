/*
 * Runs the inherited message tests against AdminMessage by supplying its factory and marking
 * instances as admin.
 */
package com.evvelio.silbops.mapreduce.message;

import org.assertj.core.api.BDDAssertions;
import org.junit.Test;

public class AdminMessageTest extends MessageTest {

	@Override
	protected Message newInstance(MessageID messageID) {
		
		return new AdminMessage(messageID);
	}

	@Override
	protected boolean isAdminInstance() {
		
		return true;
	}

	@Test
	public void shouldReturnAdminEvent() {
		
		AdminEvent event = AdminEvent.ADD_MATCHER_STATE;
		AdminEvent other = new AdminMessage().put(Key.ADMIN_EVENT, event).get(Key.ADMIN_EVENT, AdminEvent.class);
		BDDAssertions.then(other).isEqualTo(event);
	}

	@Test(expected = NullPointerException.class)
	public void shouldNotAcceptNullAdminEvent() {
		
		// The null is passed to AdminMessage(MessageID) as the message ID, and construction is
		// expected to throw NullPointerException.
		newInstance(null);
	}
}
