package com.evvelio.silbops.mapreduce.trials;

import com.evvelio.silbops.api.NotificationListener;
import com.evvelio.silbops.model.Notification;
import com.evvelio.silbops.model.basic.Value;

import java.util.concurrent.Semaphore;

/**
 * Waits for the arrival of one expected notification, once per round, and measures the delay of
 * every notification from its "timestamp" attribute (System.nanoTime() at creation).
 */
public class NotificationWaiter implements NotificationListener, Waiter {

	private final Notification expected;
	private final Semaphore arrivals = new Semaphore(0);
	private long totalDelay;
	private long delays;

	public NotificationWaiter(Notification expected) {
		this.expected = expected;
	}

	@Override
	public void receiveNotification(Notification notification) {
		Value timestamp = notification.getValue("timestamp");
		if (timestamp != null) {
			synchronized (this) {
				totalDelay += System.nanoTime() - timestamp.getLong();
				delays++;
			}
		}
		if (expected.equals(notification)) {
			arrivals.release();
		}
	}

	@Override
	public void awaitLastNotification() {
		arrivals.acquireUninterruptibly();
		arrivals.drainPermits();
	}

	public synchronized long getAverageDelay() {
		return delays == 0 ? 0 : totalDelay / delays;
	}
}
