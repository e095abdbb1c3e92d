package com.evvelio.silbops.mapreduce;

import java.io.Serializable;

/**
 * Identifies an endpoint connection: a number, and the id of the connection-point slice that
 * issued it.
 */
public class ConnectionID implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long id;
	private final int sliceID;

	public ConnectionID(long id, int sliceID) {
		this.id = id;
		this.sliceID = sliceID;
	}

	public int getSliceID() {
		return sliceID;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ConnectionID) {
			ConnectionID other = (ConnectionID) obj;
			return id == other.id && sliceID == other.sliceID;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 31 * Long.hashCode(id) + sliceID;
	}

	@Override
	public String toString() {
		return "ConnectionID[" + id + "@" + sliceID + "]";
	}
}
