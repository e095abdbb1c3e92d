/*
 * Identifies a message by its sequence number plus the connection it belongs to; two IDs are equal
 * only when both parts match, and hashCode mixes the same two parts so equal IDs hash alike.
 */
package com.evvelio.silbops.mapreduce.message;

import com.evvelio.silbops.mapreduce.ConnectionID;

import java.io.Serializable;
import java.util.Objects;

public class MessageID implements Serializable {

	private static final long serialVersionUID = 1L;
	private long sequenceNumber;
	private ConnectionID connectionID;
	
	public MessageID(long sequenceNumber, ConnectionID connectionID) {

		this.sequenceNumber = sequenceNumber;
		this.connectionID = Objects.requireNonNull(connectionID);
	}

	@Override
	public boolean equals(Object obj) {
		
		if(this == obj) return true;
		if(obj instanceof MessageID) {
			MessageID other = (MessageID)obj;
			if(sequenceNumber != other.sequenceNumber || !connectionID.equals(other.connectionID)) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {

		final int prime = 23;
		int result = 1;
		result = prime * result + connectionID.hashCode();
		// The long is folded into an int by XORing its high and low halves; for sequence 5 this
		// adds 5 after the connection hash step.
		result = prime * result + (int) (sequenceNumber ^ (sequenceNumber >>> 32));
		return result;
	}
	
	public ConnectionID getConnectionID() {
		
		return connectionID;
	}
	
	public long getSequenceNumber() {
		
		return sequenceNumber;
	}
}
