/*
 * Delivers a matched notification: each connection ID in the message's MATCHES set receives the
 * message's NOTIFICATION through the connection writer.
 */
package com.evvelio.silbops.mapreduce.operators;

import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.broker.ConnectionWriter;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.model.Notification;

import java.util.Objects;
import java.util.Set;

public class ConnectionPoint implements Operator {
	private ConnectionWriter writer;

	public ConnectionPoint(ConnectionWriter writer) {
		this.writer = Objects.requireNonNull(writer);
	}

	@Override
	public void process(Slice slice, Message message) {
		// MATCHES is read as a raw Set and iterated as ConnectionIDs; ExitPoint fills it with the
		// IDs grouped under this slice, and an empty set sends nothing.
		Set<ConnectionID> matches = message.get(Key.MATCHES, Set.class);
		Notification notification = message.get(Key.NOTIFICATION, Notification.class);
		
		for(ConnectionID connectionID : matches) {
			this.writer.send(connectionID, notification);
		}
	}

}
