/*
 * Gathers the partial match results that several matchers produce for one message and, once all
 * have reported, regroups the matched connection IDs by each ID's slice and sends one message per
 * slice to the connection-point operators. Results wait in a map keyed by MessageID, each DataSet
 * counting down from the matcher count read when its first result arrived. The message that
 * completes a set is the one forwarded, with MATCHES replaced by that slice's IDs.
 */
package com.evvelio.silbops.mapreduce.operators;

import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.SliceImpl;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.message.MessageID;
import com.evvelio.silbops.mapreduce.stream.Stream;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ExitPoint implements Operator {
	/**
	 * Read only when a message ID is first seen, so changing it later leaves already buffered sets
	 * with their old count.
	 */
	private int numMatchers;
	private Map<MessageID, DataSet> messageBuffer;
	private Stream output;
	
	public ExitPoint(Stream output, int numMatchers) {
		if(numMatchers < 1)
			throw new IllegalArgumentException("Number of matchers is " + numMatchers);
		this.numMatchers = numMatchers;
		this.messageBuffer = new HashMap<>();
		this.output = Objects.requireNonNull(output, "Stream is null.");
	}
	
	public void setMatchersNumber(int numMatchers) {
		this.numMatchers = numMatchers;
	}

	@Override
	public void process(Slice prev, Message message) {
		MessageID messageID = message.getMessageID();
		DataSet dataSet = messageBuffer.get(messageID);
		
		if(dataSet == null) {
			dataSet = new DataSet(this.numMatchers);
			messageBuffer.put(messageID, dataSet);
		}
		
		dataSet.merge(message);
		
		// Example: with numMatchers 3 the first two results for an ID only merge, and the third
		// drops remaining to 0 and triggers the sends; if every result had an empty MATCHES set,
		// nothing is sent but the entry is still removed.
		if(dataSet.isReady()) {
			
			for(Map.Entry<Integer, Set<ConnectionID>> entry: dataSet.entrySet()) {
				Slice slice = new SliceImpl(OperatorType.CONNECTION_POINT, entry.getKey());
				Message notifMsg = message.put(Key.MATCHES, entry.getValue());
				output.send(slice, notifMsg);
			}
			
			// A later message with the same ID starts a fresh count.
			messageBuffer.remove(messageID);
		}
	}
	
	private static class DataSet {
		private Map<Integer, Set<ConnectionID>> connPoints;
		/**
		 * Results still expected; one is subtracted per merge whatever the result contains.
		 */
		private int remaining;
		
		public DataSet(int numElements) {
			this.connPoints = new HashMap<>();
			this.remaining = numElements;
		}
		
		public void merge(Message message) {
			Set<ConnectionID> matches = message.get(Key.MATCHES, Set.class);
			
			for(ConnectionID connectionID: matches) {
				addConnectionID(connectionID);
			}
			
			remaining--;
		}
		
		private void addConnectionID(ConnectionID connID) {
			Integer sliceID = connID.getSliceID();

			Set<ConnectionID> connIDSet = connPoints.get(sliceID);
			if(connIDSet == null) {
				connIDSet = new HashSet<>();
				connPoints.put(sliceID, connIDSet);
			}
			// A HashSet, so an ID reported by several matchers is sent only once.
			connIDSet.add(connID);
		}
		
		public boolean isReady() {
			if(remaining == 0) return true;
			return false;
		}

		public Set<Map.Entry<Integer, Set<ConnectionID>>> entrySet() {
			return this.connPoints.entrySet();
		}
	} 
}
