/*
 * Contract the performance test calls after sending all notifications, before taking its end time.
 */
package com.evvelio.silbops.mapreduce.trials;

public interface Waiter {

	public void awaitLastNotification();
}
