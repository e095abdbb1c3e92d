/*
 * Connection-point node that hands received messages to a ConnectionWriter over the shared
 * ConnectionID-to-EndPoint map. It does not forward anything downstream.
 */
package com.evvelio.silbops.mapreduce.node;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.broker.ConnectionWriter;
import com.evvelio.silbops.mapreduce.managers.StreamManager;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.ConnectionPoint;
import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.stream.socket.OutputFactory;
import com.evvelio.silbops.mapreduce.stream.socket.SocketStream;

import java.util.Objects;
import java.util.concurrent.ConcurrentMap;

public class ConnectionPointBoot extends AbstractNode {
	
	/**
	 * The same map instance the caller passes in, usually shared with the broker that fills it.
	 */
	private ConcurrentMap<ConnectionID, EndPoint> map;

	public ConnectionPointBoot(ConcurrentMap<ConnectionID, EndPoint> map) {
		super(OperatorType.CONNECTION_POINT, OperatorType.ACCESS_POINT);
		this.map = Objects.requireNonNull(map);
	}

	@Override
	protected Operator createManager() {
		Operator operator = new ConnectionPoint(new ConnectionWriter(map));
		Slice slice = sliceData.getSlice();
		SocketStream ss = new SocketStream(slice, slice, new OutputFactory());
		// Anonymous StreamManager whose init, destroy and process do nothing. AbstractNode's
		// start-up and shutdown therefore open no outgoing sockets for this node, and the
		// SocketStream, built with this slice as both source and target, is never opened here.
		streamManager = new StreamManager(operator, coordinator, OperatorType.CONNECTION_POINT, ss) {

			@Override
			public void init() {	}

			@Override
			public void destroy() {	}

			@Override
			public void process(Slice slice, Message message) { }
			
		};
		// Returned directly with no queuing operator in front, so the input server feeds
		// ConnectionPoint straight away, although the base class still starts the queuer.
		return operator;
	}

}
