/*
 * Records System.nanoTime once per slot notifications received, so a stream of notifications
 * becomes a sparse timeline that getNotificationSpeed groups into fixed-width time buckets.
 */
package com.evvelio.silbops.mapreduce.trials;

import com.evvelio.silbops.api.NotificationListener;
import com.evvelio.silbops.model.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ChronoListener implements NotificationListener {

    private List<Long> timestamps;
    private AtomicLong counter = new AtomicLong();
    private int slot;

    public ChronoListener(int capacity, int slot) {
        timestamps = new ArrayList<>(capacity);
        this.slot = slot;
    }

    @Override
    public void receiveNotification(Notification notification) {
        long count = counter.getAndIncrement();
        // With slot 20 this stamps the 1st, 21st and 41st notifications, when count is 0, 20 and
        // 40.
        if (count % slot == 0) {
            timestamps.add(System.nanoTime());
        }
    }

    public List<Long> getTimestamps() {
        return timestamps;
    }

    /**
     * Needs at least one timestamp, because get(0) throws on an empty list. At resolution 100,
     * step is 100,000,000 ns, and a span of 250,000,000 ns gives size = ceil(250,000,001 / step) =
     * 3. Each stamp adds slot because it stands for that many notifications.
     */
    public List<Integer> getNotificationSpeed(int resolution) {
        long step = TimeUnit.MILLISECONDS.toNanos(resolution);
        long first = timestamps.get(0);
        long last = timestamps.get(timestamps.size() - 1);
        // one slot more than the index of the last timestamp
        int size = (int) integerCeil(last - first + 1, step);
        Integer[] timeSlots = new Integer[size];
        Arrays.fill(timeSlots, 0);
        for (long timestamp : timestamps) {
            int index = (int) ((timestamp - first) / step);
            timeSlots[index] = timeSlots[index] + slot;
        }
        return Arrays.asList(timeSlots);
    }

    private long integerCeil(long x, long y) {
        return (x + y - 1) / y;
    }
}
