/*
 * Shared contract tests for Message implementations. Each subclass supplies a factory method and
 * the expected admin flag, and the tests check the ID accessor, the admin flag, toString content,
 * equality, hash code, and the copy-on-change behaviour of put and remove.
 */
package com.evvelio.silbops.mapreduce.message;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import org.junit.Before;
import org.junit.Test;

/**
 * Base test for {@code Message} implementations.
 *
 */
public abstract class MessageTest {
	
	private MessageID messageID;
	private Message message;

	protected abstract Message newInstance(MessageID messageID);
	protected abstract boolean isAdminInstance();
	
	@Before
	public void setUp() {
		// A mocked MessageID returns Mockito's default of 0 from getSequenceNumber, so toString is
		// expected to contain "0".
		messageID = mock(MessageID.class);
		message = newInstance(messageID);
	}
	
	@Test
	public void shouldReturnMessageID() {
		assertThat(message.getMessageID()).isEqualTo(messageID);
	}
	
	@Test
	public void shouldReturnCorrentIsAdminForInstance() {
		assertThat(message.isAdmin()).isEqualTo(isAdminInstance());
	}
	
	@Test
	public void shouldOverrideToString() {
		assertThat(message.toString())
				.contains(String.valueOf(messageID.getSequenceNumber()))
				.contains(String.valueOf(isAdminInstance()));
	}
	
	@Test
	public void shouldBeEqualToItself() {
		assertThat(message).isEqualTo(message);
	}
	
	@Test
	public void shouldBeEqualToCopy() {
		Message copy = newInstance(messageID);
		assertThat(message).isEqualTo(copy);
		assertThat(message.hashCode()).isEqualTo(copy.hashCode());
	}

	@Test
	public void shouldntBeEqualToAnotherClass() {
		assertThat(message.equals(new Object())).isFalse();
	}

	@Test
	public void shouldntBeEqualWithDifferentMessageID() {
		// A different mock is unequal by identity, so only the ID differs from the message made in
		// setUp.
		Message other = newInstance(mock(MessageID.class));
		assertThat(message).isNotEqualTo(other);
	}

	@Test
	public void shouldntBeEqualWithDifferentContent() {
		// put followed by remove gives a new object whose map is empty again. It must equal the
		// original but be a separate instance, and the intermediate message with one entry must
		// differ from both.
		Message other1 = message.put(Key.COMMAND, new Object());
		Message copy = other1.remove(Key.COMMAND);
		assertThat(message).isNotEqualTo(other1)
				.isEqualTo(copy)
				.isNotSameAs(copy);
	}
	
}
