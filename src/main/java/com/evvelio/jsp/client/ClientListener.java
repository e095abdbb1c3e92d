/*
 * Client-side MessageListener that forwards non-admin messages to every handler and runs the
 * client half of the close handshake. close sends ADMIN/CLOSE, then waits up to timeout ms on a
 * one-slot queue that handleMessage fills, on the read thread, when the server's CLOSEACK arrives.
 * After that it stops the ReadThread and closes the output. A CLOSE from the server goes to error,
 * which tears down without any handshake. isActive lets close and error tear down only while it is
 * still true.
 */
package com.evvelio.jsp.client;

import com.evvelio.jsp.Handler;
import com.evvelio.jsp.Message;
import com.evvelio.jsp.MessageImpl;
import com.evvelio.jsp.MessageListener;
import com.evvelio.jsp.ReadThread;
import com.evvelio.jsp.ServiceMessageTypes;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientListener implements MessageListener {

    private static final Logger logger = LoggerFactory.getLogger(ClientListener.class);

    /**
     * Handoff from the read thread to close: a token is put here when CLOSEACK arrives, and close
     * polls for it.
     */
    private BlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(1);
    private ObjectOutput output;
    private Set<Handler> handlers;
    private AtomicBoolean isActive = new AtomicBoolean(true);
    /**
     * Milliseconds that close waits for CLOSEACK.
     */
    private long timeout;
    private ReadThread readThread;

    public ClientListener(Set<Handler> handlers, ObjectOutput oos, long timeout, ReadThread thread) {
        this.handlers = handlers;
        this.output = oos;
        this.timeout = timeout;
        readThread = thread;
    }

    @Override
    public void handleMessage(Message msg) {
        String adminType = ServiceMessageTypes.ADMIN.name();

        if (adminType.equals(msg.getType())) {
            // Comparing against the enum constant works after deserialization, because serialized
            // enums resolve to the same constant.
            if (ServiceMessageTypes.CLOSEACK.equals(msg.getContent())) {
                queue.add(new Object());
            } else if (ServiceMessageTypes.CLOSE.equals(msg.getContent())) {
                error();
            }
        } else {
            // After close or error the handlers have already had closeSession, so messages
            // arriving later are dropped.
            if (isActive.get()) {
                for (Handler handler : handlers) {
                    handler.handleMessage(msg);
                }
            }
        }
    }

    @Override
    public void close() {
        // The same flag guards error, so only one of the two teardowns runs.
        if (isActive.getAndSet(false)) {
            disposeHandlers();
            try {
                Message msg = new MessageImpl(ServiceMessageTypes.ADMIN.name(), ServiceMessageTypes.CLOSE);

                output.writeObject(msg);
                // A null return means no ack came in time; the close still goes ahead and only
                // logs.
                if (queue.poll(timeout, TimeUnit.MILLISECONDS) == null) {
                    logger.warn("Queue.pool() timeout reached.");
                }

                // Stopping the reader only after the wait lets the CLOSEACK be read first.
                readThread.stop();

                output.close();
            } catch (InterruptedException ex) {
                logger.error("Interruption when waited for ACK", ex);
            } catch (IOException ex) {
                logger.error("An error arose when closing", ex);
            } finally {
                // Also reached when the write or the wait failed, so the reader ends on those
                // paths too. A repeat stop does nothing because stop acts only while started.
                readThread.stop();
            }
        }
    }

    @Override
    public void error() {
        // Used when the server sends CLOSE or a read fails; nothing is sent to the peer.
        if (isActive.getAndSet(false)) {
            disposeHandlers();
            readThread.stop();
            try {
                output.close();
            } catch (IOException ex) {
                logger.error("IOException on closing connection", ex);
            }
        }
    }

    private void disposeHandlers() {
        for (Handler handler : handlers) {
            handler.closeSession();
        }
    }
}
