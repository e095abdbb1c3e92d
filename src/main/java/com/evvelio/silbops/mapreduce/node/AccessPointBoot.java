/*
 * Access-point node that sits in front of the matcher stage. Its chain runs from the input through
 * a queuing operator to a stream manager, which drives the AccessPointManager that writes to the
 * socket output.
 */
package com.evvelio.silbops.mapreduce.node;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.managers.AccessPointManager;
import com.evvelio.silbops.mapreduce.managers.ScaleWatcher;
import com.evvelio.silbops.mapreduce.managers.StreamManager;
import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.stream.Loopback;
import com.evvelio.silbops.mapreduce.stream.socket.SocketStream;

public class AccessPointBoot extends AbstractNode {

	public AccessPointBoot() {
		super(OperatorType.ACCESS_POINT, OperatorType.MATCHER);
	}

	@Override
	protected Operator createManager() {
		Slice slice = sliceData.getSlice();
		SocketStream output = createOutput();
		Operator accessPoint = new AccessPointManager(coordinator, slice, output);
		StreamManager stream = createStreamManager(output, accessPoint);
		Operator queuing = createQueuingOperator(stream);
		// The loopback passes output addressed to this node's own slice back into the queuing
		// operator.
		Loopback loopback = new Loopback(slice, queuing);
		output.setLoopback(loopback);
		// Changes under "/scaling" are reported to ScaleWatcher, which is given the same queuing
		// operator.
		ScaleWatcher watcher = new ScaleWatcher(coordinator, slice, queuing);
		coordinator.watchPath("/scaling", watcher);
		return queuing;
	}

}
