/*
 * Hands out IDs with consecutive numbers from one counter shared by all connections: new
 * MessageIDSeq(3) yields 3, 4, 5.
 */
package com.evvelio.silbops.mapreduce.message;

import com.evvelio.silbops.mapreduce.ConnectionID;

public class MessageIDSeq {

	private long sequence;

	public MessageIDSeq(long initial) {

		sequence = initial;
	}

	public MessageID next(ConnectionID connID) {

		return new MessageID(sequence++, connID);
	}
}
