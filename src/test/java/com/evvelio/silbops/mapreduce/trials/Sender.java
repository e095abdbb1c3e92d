/*
 * Copies a message list into a queue and, on its own thread, hands messages to the broker on
 * behalf of one endpoint. It sends in batches of msgSlot with a 10 ms sleep after each batch. It
 * stops once the queue is empty or stop() has cleared the running flag.
 */
package com.evvelio.silbops.mapreduce.trials;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.broker.Broker;
import com.evvelio.silbops.msg.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sender implements Runnable {

    private final static Logger logger = LoggerFactory.getLogger(Sender.class);

    private Broker broker;

    private EndPoint endpoint;

    private BlockingQueue<Message> queue;

    private int msgSlot;

    private AtomicBoolean running;

    public Sender(Broker broker, EndPoint endpoint, List<? extends Message> messages, int msgPerSec) {
        this.broker = Objects.requireNonNull(broker);
        this.endpoint = Objects.requireNonNull(endpoint);

        // The capacity is exactly the list size, so addAll fills the queue. An empty list makes
        // ArrayBlockingQueue throw IllegalArgumentException.
        queue = new ArrayBlockingQueue<>(messages.size());
        queue.addAll(messages);
        // 100 batches per second: 2000 per second gives 20 per batch. Under 100 per second a batch
        // still holds one message.
        msgSlot = Math.max(1, msgPerSec / 100);
        running = new AtomicBoolean(true);
    }

    @Override
    public void run() {
        try {
            // The flag is checked once per batch, so stop() takes effect after the current batch
            // and its sleep. Each cycle lasts 10 ms plus the sending time.
            while (running.get() && !queue.isEmpty()) {
                sendSlot(msgSlot, queue);
                Thread.sleep(10);
            }
            logger.debug("Finished sending messages from queue.");
        } catch (InterruptedException e) {
            logger.warn("Sender thread has been interrupted.", e);
        }
    }

    private void sendSlot(int slot, BlockingQueue<Message> queue) {
        Collection<Message> toSend = new ArrayList<>(slot);
        // Takes at most slot messages, and fewer once the queue runs low.
        queue.drainTo(toSend, slot);
        for (Message m : toSend) {
            broker.receiveMessage(m, endpoint);
        }
    }

    public void stop() {
        // The AtomicBoolean makes this write from the test thread visible to the sending thread.
        running.set(false);
    }
}
