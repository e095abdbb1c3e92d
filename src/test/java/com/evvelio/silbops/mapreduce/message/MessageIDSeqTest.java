/*
 * Checks that MessageIDSeq numbers IDs consecutively from its start value, whatever connection is
 * passed.
 */
package com.evvelio.silbops.mapreduce.message;

import static org.assertj.core.api.BDDAssertions.then;
import static org.mockito.Mockito.mock;

import com.evvelio.silbops.mapreduce.ConnectionID;

import org.junit.Test;

public class MessageIDSeqTest {

	@Test
	public void shouldReturnTheSequence() {
		
		long initial = 3;
		long length = 121;
		ConnectionID[] connIDs = new ConnectionID[] { mock(ConnectionID.class),
				mock(ConnectionID.class), mock(ConnectionID.class),
				mock(ConnectionID.class) };

		MessageIDSeq seq = new MessageIDSeq(initial);
		// Runs i from 3 to 120, 118 calls; connections rotate by i % 4, so the first call uses
		// connIDs[3], and each ID must still carry number i.
		for (long i = initial; i < length; i++) {

			ConnectionID connID = connIDs[(int) (i % connIDs.length)];
			MessageID msgID = seq.next(connID);
			then(msgID.getConnectionID()).isEqualTo(connID);
			then(msgID.getSequenceNumber()).isEqualTo(i);
		}
	}
}
