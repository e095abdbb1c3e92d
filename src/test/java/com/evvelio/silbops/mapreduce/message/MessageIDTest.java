/*
 * Checks the MessageID value type. A null connection ID must be rejected, both accessors must
 * return the constructor arguments, and equality and hash code must depend on both the sequence
 * number and the connection ID.
 */
package com.evvelio.silbops.mapreduce.message;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.evvelio.silbops.mapreduce.ConnectionID;

import org.junit.Before;
import org.junit.Test;

public class MessageIDTest {
	
	private ConnectionID connectionID;
	private long sequenceNumber;
	private MessageID messageID;

	@Before
	public void setUp() {
		sequenceNumber = 0;
		// A Mockito mock compares by identity, so only this exact instance counts as the same
		// connection ID.
		connectionID = mock(ConnectionID.class);
		messageID = newInstance(sequenceNumber, connectionID);
	}
	
	/**
	 * All MessageID creation goes through this helper, so a constructor change needs only one
	 * edit.
	 */
	private MessageID newInstance(long sequenceNumber, ConnectionID connectionID) {
		return new MessageID(sequenceNumber, connectionID);
	}

	@Test(expected=NullPointerException.class)
	public void shouldntAcceptNullConnectionID() {
		newInstance(sequenceNumber, null);
	}
	
	@Test
	public void shouldReturnSequenceNumberAndConnectionID() {
		assertThat(messageID.getConnectionID()).isEqualTo(connectionID);
		assertThat(messageID.getSequenceNumber()).isEqualTo(sequenceNumber);
	}
	
	@Test
	public void shouldBeEqualToItself() {
		assertThat(messageID).isEqualTo(messageID);
	}
	
	@Test
	public void shouldBeEqualToACopy() {
		MessageID copy = newInstance(sequenceNumber, connectionID);
		assertThat(messageID).isEqualTo(copy);
		assertThat(messageID.hashCode()).isEqualTo(copy.hashCode());
	}

	@Test
	public void shouldntBeEqualToOtherClass() {
		assertThat(messageID.equals(new Object())).isFalse();
	}

	@Test
	public void shouldntBeEqualToAnotherMessageWithDifferentSequenceNumber() {
		MessageID other = newInstance(sequenceNumber+1, connectionID);
		assertThat(messageID).isNotEqualTo(other);
	}
	
	@Test
	public void shouldntBeEqualToAnotherMessageWithDifferentConnectionID() {
		// A second mock is a different ConnectionID under identity equality, so only the
		// connection part of the two IDs differs.
		MessageID other = newInstance(sequenceNumber, mock(ConnectionID.class));
		assertThat(messageID).isNotEqualTo(other);
	}

}
