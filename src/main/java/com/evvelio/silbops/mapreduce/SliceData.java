/*
 * Holds immutably a slice, an operator type and the host and port where the slice listens;
 * toString gives slice@host:port.
 */
package com.evvelio.silbops.mapreduce;

import com.evvelio.silbops.mapreduce.operators.OperatorType;

/**
 * Where a slice listens: its host and port.
 */
public class SliceData {

	private final Slice slice;
	/**
	 * Stored apart from the slice and not checked against it.
	 */
	private final OperatorType operatorType;
	private final String host;
	private final int port;

	public SliceData(Slice slice, OperatorType operatorType, String host, int port) {
		this.slice = slice;
		this.operatorType = operatorType;
		this.host = host;
		this.port = port;
	}

	public Slice getSlice() {
		return slice;
	}

	public OperatorType getOperatorType() {
		return operatorType;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return slice + "@" + host + ":" + port;
	}
}
