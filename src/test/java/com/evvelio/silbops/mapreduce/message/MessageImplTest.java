/*
 * Runs the shared Message contract tests against MessageImpl. It also checks that copying fails
 * when a subclass has no (MessageID) constructor.
 */
package com.evvelio.silbops.mapreduce.message;

import static org.mockito.Mockito.mock;

import org.junit.Test;

public class MessageImplTest extends MessageTest {

	@Override
	protected Message newInstance(MessageID messageID) {
		return new MessageImpl(messageID);
	}

	@Override
	protected boolean isAdminInstance() {
		return false;
	}
	
	@Test(expected=UnsupportedOperationException.class)
	public void shouldThrowExceptionIfConstructorForMessageIDDoesNotExist() {
		new BadExtender().put(Key.ADMIN_EVENT, new Object());
	}
	
	/**
	 * Declares only a no-argument constructor, so the reflective copy in put cannot find a
	 * constructor and throws UnsupportedOperationException.
	 */
	private static class BadExtender extends MessageImpl {
		private static final long serialVersionUID = 1L;
		public BadExtender() {
			super(mock(MessageID.class));
		}
	}
	
}
