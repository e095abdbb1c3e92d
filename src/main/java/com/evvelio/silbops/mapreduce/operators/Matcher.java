/*
 * Keeps a subscription table and handles three kinds of message, tested in this order: a
 * NOTIFICATION is matched against the table and the set of matching connection IDs is sent on
 * toward the exit point; a SUBSCRIPTION is added or removed for the sending connection according
 * to COMMAND; a CONNECTION message removes every subscription held by the sending connection.
 * Connections are wrapped in LocalEndPoint so the table, which works with EndPoint, can key them
 * by connection ID and return them.
 */
package com.evvelio.silbops.mapreduce.operators;

import com.evvelio.silbops.api.EndPointException;
import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.broker.index.SubscriptionIndex;
import com.evvelio.silbops.broker.tables.SubscriptionTable;
import com.evvelio.silbops.broker.tables.SubscriptionTableImpl;
import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.message.Command;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.selectors.Selector;
import com.evvelio.silbops.mapreduce.stream.Stream;
import com.evvelio.silbops.model.Context;
import com.evvelio.silbops.model.Notification;
import com.evvelio.silbops.model.Subscription;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class Matcher implements Operator {
	private Stream output;
	private Selector exitPointSelector;
	private SubscriptionTable table;
	/**
	 * One Context instance shared by every notification lookup; nothing here ever fills it.
	 */
	private Context emptyContext;

	/**
	 * Builds a new table over an empty HashMap index, so the subscriptions are held only by this
	 * Matcher.
	 */
	public Matcher(Selector selector, Stream output) {
		this(selector, output, new SubscriptionTableImpl(new SubscriptionIndex(new HashMap<>())));
	}

	public Matcher(Selector selector, Stream output, SubscriptionTable table) {
		this.exitPointSelector = Objects.requireNonNull(selector, "Selector is null.");
		this.output = Objects.requireNonNull(output, "Stream is null.");
		this.table = Objects.requireNonNull(table, "SubscriptionTable is null.");
		this.emptyContext = new Context();
	}
	
	/**
	 * Takes effect from the next notification processed.
	 */
	public void setSelector(Selector selector) {
		this.exitPointSelector = selector;
	}

	public Selector getSelector() {
		return exitPointSelector;
	}

	@Override
	public void process(Slice prev, Message message) {
		// The source is the connection the message came from, taken from its MessageID.
		EndPoint source = createEndPoint(message);
		if (message.containsKey(Key.NOTIFICATION)) {
			Notification notif = message.get(Key.NOTIFICATION, Notification.class);
			Set<EndPoint> endpointSet = table.connectionsToSendPub(notif, emptyContext, source);
			Set<ConnectionID> destinations = convertEndPoints(endpointSet);
			// MATCHES is put before the slice is selected, so the selector sees the message that
			// carries it.
			Message matching = message.put(Key.MATCHES, destinations);
			Slice slice = exitPointSelector.getSlice(matching);
			output.send(slice, matching);

		} else if (message.containsKey(Key.SUBSCRIPTION)) {
			Subscription subscription = message.get(Key.SUBSCRIPTION, Subscription.class);
			Command command = message.get(Key.COMMAND, Command.class);
			switch (command) {
			case SUBSCRIBE:
				table.add(subscription, source);
				break;
			case UNSUBSCRIBE:
				table.remove(subscription, source);
				break;
			default:
				throw new IllegalArgumentException("Unable to execute command: " + command);
			}
		} else if (message.containsKey(Key.CONNECTION)) {
			// Each subscription is removed with the same endpoint, leaving the connection with
			// none in the table.
			Set<Subscription> subscriptions = table.inBoundSubscriptions(source);
			for (Subscription subscription : subscriptions) {
				table.remove(subscription, source);
			}
		} else {
			throw new IllegalArgumentException("Unknown message: " + message);
		}
	}
	
	private EndPoint createEndPoint(Message message) {
		return new LocalEndPoint(message.getMessageID().getConnectionID());
	}
	
	private Set<ConnectionID> convertEndPoints(Set<EndPoint> endPoints) {
		Set<ConnectionID> result = new HashSet<>();
		for(EndPoint endPoint : endPoints) {
			// The cast holds while the table returns only endpoints this Matcher passed in, all
			// LocalEndPoint; any other type would raise ClassCastException.
			LocalEndPoint localEndPoint = (LocalEndPoint) endPoint;
			result.add(localEndPoint.connectionID);
		}
		return result;
	}

	/**
	 * An EndPoint that only carries a connection ID: equality and hashing follow that ID, so two
	 * wrappers built for the same connection count as the same endpoint, and every other EndPoint
	 * method throws UnsupportedOperationException.
	 */
	private static class LocalEndPoint implements EndPoint {
		private final ConnectionID connectionID;

		public LocalEndPoint(ConnectionID connectionID) {
			this.connectionID = connectionID;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj instanceof LocalEndPoint) {
				LocalEndPoint other = (LocalEndPoint) obj;
				return connectionID.equals(other.connectionID);
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return connectionID.hashCode() + 1;
		}

		@Override
		public boolean isPublisher() {
			throw new UnsupportedOperationException("This class isn't a real EndPoint");
		}

		@Override
		public boolean isRouter() {
			throw new UnsupportedOperationException("This class isn't a real EndPoint");
		}

		@Override
		public boolean isSubscriber() {
			throw new UnsupportedOperationException("This class isn't a real EndPoint");
		}

		@Override
		public void sendMessage(com.evvelio.silbops.msg.Message message) throws EndPointException {
			throw new UnsupportedOperationException("This class isn't a real EndPoint");
		}

		@Override
		public void close() {
			throw new UnsupportedOperationException("This class isn't a real EndPoint");
		}
	}

}
