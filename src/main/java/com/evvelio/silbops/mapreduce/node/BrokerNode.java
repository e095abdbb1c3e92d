/*
 * Combines a connection-point node and a local access-point node on one slice, plus a broker built
 * on the access point's operator. One concurrent map from ConnectionID to EndPoint is shared
 * between the connection point's writer and the broker. boot starts the connection point first,
 * then the access point, then builds the broker. close stops them in the reverse order.
 */
package com.evvelio.silbops.mapreduce.node;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.broker.Broker;
import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.ConnectionIDSeq;
import com.evvelio.silbops.mapreduce.broker.MRBroker;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.message.Converter;
import com.evvelio.silbops.mapreduce.message.MessageIDSeq;
import com.evvelio.silbops.mapreduce.operators.Operator;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class BrokerNode implements Node {
	
	/**
	 * Created once in the constructor and passed to both ConnectionPointBoot and MRBroker, so both
	 * see the same entries.
	 */
	private ConcurrentMap<ConnectionID,EndPoint> map;
	
	private Node accessPoint;
	private Node connectionPoint;
	
	private int sliceID;
	private Broker broker;
	
	public BrokerNode() {
		map = new ConcurrentHashMap<>();
		connectionPoint = new ConnectionPointBoot(map);
	}

	@Override
	public void boot(Coordinator coord, int sliceID) {
		this.sliceID = sliceID;
		this.connectionPoint.boot(coord, sliceID);
		LocalAccessPointBoot localAPB = new LocalAccessPointBoot();
		localAPB.boot(coord, sliceID);
		Operator operator = localAPB.getOperator();
		this.accessPoint = localAPB;
		this.broker = createBroker(operator);
	}

	@Override
	public void close() {
		this.accessPoint.close();
		this.connectionPoint.close();
	}
	
	/**
	 * Returns null until boot has finished.
	 */
	public Broker getBroker() {
		return broker;
	}
	
	private Broker createBroker(Operator operator) {
		// Connection IDs are seeded with 0 and this node's slice ID, and message IDs start at 0.
		ConnectionIDSeq sequencer = new ConnectionIDSeq(0, sliceID);
		Converter converter = new Converter(new MessageIDSeq(0));
		return new MRBroker(sequencer, converter, operator, map);
	}

}
