/*
 * Boots one processing node for a slice. boot stores the coordinator, then waits until the slice's
 * provision path exists and reads its SliceData. It asks the subclass for the operator that
 * incoming messages go to, and opens an input server on the slice's host and port feeding that
 * operator. It then starts the stream manager, the queuer and the input, in that order, and
 * finally writes a "Done" state entry. close stops the same three parts in the reverse order.
 */
package com.evvelio.silbops.mapreduce.node;

import com.evvelio.jsp.server.JSPServer;
import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.SliceData;
import com.evvelio.silbops.mapreduce.SliceImpl;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.managers.StreamManager;
import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.operators.utils.QueueingOperator;
import com.evvelio.silbops.mapreduce.operators.utils.Queuer;
import com.evvelio.silbops.mapreduce.stream.Input;
import com.evvelio.silbops.mapreduce.stream.JSPInput;
import com.evvelio.silbops.mapreduce.stream.socket.OutputFactory;
import com.evvelio.silbops.mapreduce.stream.socket.SocketStream;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractNode implements Node {

	private static final Logger logger = LoggerFactory.getLogger(AbstractNode.class);
	
	protected SliceData sliceData;
	protected Coordinator coordinator;
	
	private Queuer queuer;
	private Input input;
	
	protected StreamManager streamManager;
	
	private OperatorType opType;
	private OperatorType nextOpType;

	/**
	 * opType picks the coordinator paths this node reads and writes; nextOpType picks the
	 * downstream broadcast slice and the stream manager's target.
	 */
	public AbstractNode(OperatorType opType, OperatorType nextOpType) {
		this.opType = Objects.requireNonNull(opType);
		this.nextOpType = Objects.requireNonNull(nextOpType);
		queuer = new Queuer();
	}

	@Override
	public void boot(Coordinator coord, int sliceID) {
		this.coordinator = coord;
		sliceData = readSliceData(sliceID);
		Operator queuing = createManager();
		input = createInput(queuing);
		openConnections();
		notifyDone(sliceID);
		logger.debug("Node {} booted.", this);
	}
	
	/**
	 * Example: sliceID 7 gives "<opType path>/provision/slice-007". %03d pads to at least three
	 * digits, so 1234 gives "slice-1234".
	 */
	protected SliceData readSliceData(int sliceID) {
		String slicePath = new StringBuilder()
				.append(opType.getPath())
				.append("/provision")
				.append("/slice-")
				.append(String.format("%03d", sliceID))
				.toString();
		awaitPath(slicePath);
		return coordinator.getSliceData(slicePath);
	}
	
	/**
	 * Blocks the calling thread until the path exists. The watcher counts down only on NodeCreated
	 * and ignores other events. A non-null Stat from watchPath is taken to mean the path is
	 * already there, so the latch is released at once. An interrupt becomes a RuntimeException.
	 */
	private void awaitPath(String slicePath) {
		CountDownLatch latch = new CountDownLatch(1);
		Stat stat = coordinator.watchPath(slicePath, new Watcher() {
			@Override
			public void process(WatchedEvent event) {
				if(Watcher.Event.EventType.NodeCreated.equals(event.getType())) {
					latch.countDown();
				}
			}
		});
		if(stat != null)
			latch.countDown();
		try {
			latch.await();
		}catch(InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Subclasses must leave streamManager set, either through createStreamManager or by assigning
	 * it, because openConnections calls streamManager.init() straight after. The returned operator
	 * is what the input server hands received messages to.
	 */
	protected abstract Operator createManager();

	/**
	 * Sends from this node's slice toward the broadcast slice of the next operator type.
	 */
	protected SocketStream createOutput() {
		Slice broadcastSlice = SliceImpl.getBroadcast(nextOpType);
		return new SocketStream(sliceData.getSlice(), broadcastSlice, new OutputFactory());
	}

	protected StreamManager createStreamManager(SocketStream output, Operator operator) {
		streamManager = new StreamManager(operator, coordinator, nextOpType, output);
		return streamManager;
	}

	/**
	 * Every queuing operator built here shares the node's single queuer, which openConnections and
	 * close start and stop.
	 */
	protected QueueingOperator createQueuingOperator(StreamManager streamManager) {
		return new QueueingOperator(streamManager, queuer);
	}

	protected Input createInput(Operator queuing) {
		JSPServer inputServer = new JSPServer(sliceData.getHost(), sliceData.getPort());
		return new JSPInput(inputServer, queuing);
	}

	/**
	 * The downstream stream manager and the queuer are started before the input, so they are
	 * running by the time the input is started.
	 */
	private void openConnections() {
		streamManager.init();
		queuer.init();
		input.init();
	}

	@Override
	public void close() {
		input.destroy();
		queuer.destroy();
		streamManager.destroy();
	}
	
	/**
	 * Runs only after openConnections returns, so the UTF-8 "Done" entry under "<slice
	 * path>/state" is written once every part has been started.
	 */
	private void notifyDone(int sliceID) {
		String pathReady = new StringBuilder()
				.append(opType.getPath())
				.append("/provision")
				.append("/slice-").append(String.format("%03d", sliceID))
				.append("/state")
				.toString();
		byte[] state = "Done".getBytes(StandardCharsets.UTF_8);
		coordinator.createPath(pathReady, state);
	}

}
