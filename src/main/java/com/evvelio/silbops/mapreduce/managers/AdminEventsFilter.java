package com.evvelio.silbops.mapreduce.managers;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.scaling.ScalingContext;

import java.util.Objects;

/**
 * Filters duplicated events from multiple points.
 * When every access point sends an admin event, only
 * the last message of the event is delivered
 * to the {@link ScalingContext}.
 */
public class AdminEventsFilter {

	private Coordinator client;
	private ScalingContext context;
	/**
	 * -1 means no round is open. Otherwise it is the number of copies still expected in the
	 * current round.
	 */
	private int messages = -1;

	/**
	 * @param context can be initialized with {@link AdminEventsFilter#setContext} instead
	 */
	public AdminEventsFilter(Coordinator client, ScalingContext context) {
		this.client      = client;
		this.context     = context;
	}
	
	public void setContext(ScalingContext newContext) {
		this.context = Objects.requireNonNull(newContext);
	}

	public void filter(Slice slice, Message message) {
		// The access-point count is read once per round, at its first message. Later membership
		// changes take effect in the next round.
		if (messages < 0) {
			messages = client.getChildren("/accesspoint/instances").size();
		}
		
		messages--;
		// Only the last copy is passed on, then the count is cleared so the next message starts a
		// new round. With 3 access points, calls 1 and 2 are dropped and call 3 is delivered.
		if (messages == 0) {
			context.handleAdminMessage(slice, message);
			messages = -1;
		}
	}
}
