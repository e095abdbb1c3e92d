package com.evvelio.silbops.mapreduce.operators.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the tasks given to it one at a time, in arrival order, on its own thread. Tasks given
 * before init() wait for it; destroy() returns once the tasks given before it are done.
 */
public class Queuer {

    private static final Logger logger = LoggerFactory.getLogger(Queuer.class);
    private static final Runnable STOP = () -> { };

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Thread thread = new Thread(this::run, "queuer");

    public Queuer() {
        thread.setDaemon(true);
    }

    public void init() {
        thread.start();
    }

    public void destroy() {
        queue.add(STOP);
        try {
            if (thread.isAlive()) {
                thread.join();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    void add(Runnable task) {
        queue.add(task);
    }

    private void run() {
        try {
            for (Runnable task = queue.take(); task != STOP; task = queue.take()) {
                try {
                    task.run();
                } catch (RuntimeException ex) {
                    logger.error("Queued task failed", ex);
                }
            }
        } catch (InterruptedException ex) {
            logger.warn("Queuer interrupted", ex);
        }
    }
}
