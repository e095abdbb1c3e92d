/*
 * Boots the exit-point node. It counts the registered matcher instances and wraps a socket output
 * in an ExitPoint sized by that count. It then puts an ExitPointManager and a StreamManager in
 * front of it and returns a queuing operator that feeds the stream.
 */
package com.evvelio.silbops.mapreduce.node;

import com.evvelio.silbops.mapreduce.managers.ExitPointManager;
import com.evvelio.silbops.mapreduce.managers.StreamManager;
import com.evvelio.silbops.mapreduce.operators.ExitPoint;
import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.stream.socket.SocketStream;

/**
 * It boots the {@link com.evvelio.silbops.mapreduce.operators.ExitPoint} for the
 * Data Plan.
 *
 */
public class ExitPointBoot extends AbstractNode {

	public ExitPointBoot() {
		super(OperatorType.EXIT_POINT, OperatorType.CONNECTION_POINT);
	}

	@Override
	protected Operator createManager() {
		// The matcher count is read once here, as the number of children under /matcher/instances.
		int numMatchers = coordinator.getChildren("/matcher/instances").size();

		SocketStream output = createOutput();
		ExitPoint exitPoint = new ExitPoint(output, numMatchers);
		Operator exitPointManager = new ExitPointManager(coordinator, exitPoint);

		StreamManager stream = createStreamManager(output, exitPointManager);

		return createQueuingOperator(stream);
	}
}
