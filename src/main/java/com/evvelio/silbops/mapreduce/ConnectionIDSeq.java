package com.evvelio.silbops.mapreduce;

/**
 * Hands out connection ids of one slice in sequence, starting at the initial number.
 */
public class ConnectionIDSeq {

	private long sequence;
	private final int sliceID;

	public ConnectionIDSeq(long initial, int sliceID) {
		this.sequence = initial;
		this.sliceID = sliceID;
	}

	public synchronized ConnectionID next() {
		return new ConnectionID(sequence++, sliceID);
	}
}
