/*
 * Guards an ExitPoint operator: ordinary messages go straight to it, while admin messages must
 * carry CHANGE_MATCHER_ON_EXIT_POINT and are counted instead of forwarded. The first such message
 * reads the current matcher count from the coordinator and gives the operator the new matcher
 * count. Each message then decrements the counter, and at zero the counter resets and the access
 * point barrier is counted down using the exit point count.
 */
package com.evvelio.silbops.mapreduce.managers;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.ExitPoint;
import com.evvelio.silbops.mapreduce.operators.Operator;

import java.util.Objects;

/**
 * Manager for an {@link ExitPoint} operator.
 * 
 * This manager decides what messages will be delivered to the {@link ExitPoint} 
 * operator.
 */
public class ExitPointManager implements Operator {

	private ExitPoint operator;
	private Coordinator client;
	/**
	 * Change messages still expected in the current round; -1 means no round has started.
	 */
	private int matchers;
	
	public ExitPointManager(Coordinator client, ExitPoint operator) {
		this.client   = Objects.requireNonNull(client, "ZooKeeper client is null.");
		this.operator = Objects.requireNonNull(operator, "ExitPoint is null.");
		matchers      = -1;
	}

	@Override
	public void process(Slice slice, Message message) {
		if (message.isAdmin()) {
			AdminEvent event = message.get(Key.ADMIN_EVENT, AdminEvent.class);
			if (!AdminEvent.CHANGE_MATCHER_ON_EXIT_POINT.equals(event)) {
				throw new IllegalArgumentException("Unknown AdminEvent: " + event);
			}
			
			// Example: with 3 current matchers, the first message sets the counter to 3 and leaves
			// it at 2, and the third message reaches 0 and signals the end.
			if (matchers < 0) {
				matchers = client.getChildren("/matcher/instances")
						.size();
				// Assume all the matchers are up
				operator.setMatchersNumber(
					client.getChildren("/matcher/newinstances").size()
				);
			}
			
			matchers--;
			if (matchers == 0) {
				matchers = -1;
				signalScaleEnd();
			}
		} else {
			operator.process(slice, message);
		}
	}

	private void signalScaleEnd() {
		String path = "/accesspoint/barrier";
		int exitpoints = client.getChildren("/exitpoint/instances")
				   	  		   .size();
		client.countDownLatch(path, exitpoints);
	}
}
