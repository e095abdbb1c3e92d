/*
 * Boots a matcher node. A MatcherManager writes to a socket output, and an outer StreamManager
 * wraps it. A local StreamManager delegates init, destroy and scale end to the outer one, becomes
 * the node's streamManager and feeds a queuing operator.
 */
package com.evvelio.silbops.mapreduce.node;

import com.evvelio.silbops.mapreduce.managers.MatcherManager;
import com.evvelio.silbops.mapreduce.managers.StreamManager;
import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.operators.utils.QueueingOperator;
import com.evvelio.silbops.mapreduce.scaling.ContextFactory;
import com.evvelio.silbops.mapreduce.stream.Loopback;
import com.evvelio.silbops.mapreduce.stream.socket.SocketStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It boots a {@link MatcherManager} in a node of type
 * {@link OperatorType#MATCHER}
 * 
 *
 */
public class MatcherBoot extends AbstractNode {
	private static final Logger logger = LoggerFactory.getLogger(MatcherBoot.class);

	public MatcherBoot() {
		super(OperatorType.MATCHER, OperatorType.EXIT_POINT);
	}

	@Override
	protected Operator createManager() {
		SocketStream output = createOutput();

		Operator matcher = new MatcherManager(coordinator, output, new ContextFactory());
		logger.debug("MI: {}", matcher);
		StreamManager outStream = createStreamManager(output, matcher);
		// The local manager is built over the outer one and sends init, destroy and scale end to
		// it. At scale end it runs the outer stream's init again.
		StreamManager localStream = new StreamManager(outStream, coordinator, OperatorType.MATCHER, output) {

			@Override
			public void init() {
				outStream.init();
			}

			@Override
			public void destroy() {
				outStream.destroy();
			}

			@Override
			protected void doScaleEnd() {
				outStream.init();
			}
		};
		streamManager = localStream;
		QueueingOperator queuing = createQueuingOperator(localStream);
		// The loopback pairs this node's slice with its own queuing operator and is handed to the
		// output, so the output can route messages back into the local queue.
		Loopback loopback = new Loopback(sliceData.getSlice(), queuing);
		output.setLoopback(loopback);
		return queuing;
	}
}
