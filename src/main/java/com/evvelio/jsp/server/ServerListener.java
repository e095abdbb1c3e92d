/*
 * Server-side end of one session. When constructed it gives every Handler an output stream, then
 * forwards non-admin messages from the ReadThread to all handlers and runs the server half of the
 * close handshake. A client's ADMIN/CLOSE is answered with CLOSEACK before the reader stops and
 * the output closes. A server-side close, through close or a handler closing its stream, sends
 * ADMIN/CLOSE without waiting for a reply. Each of the three teardown paths stops the reader and
 * notifies the ListenerMonitor, so the server drops this listener.
 */
package com.evvelio.jsp.server;

import com.evvelio.jsp.Handler;
import com.evvelio.jsp.ListenerMonitor;
import com.evvelio.jsp.Message;
import com.evvelio.jsp.MessageImpl;
import com.evvelio.jsp.MessageListener;
import com.evvelio.jsp.ReadThread;
import com.evvelio.jsp.ServiceMessageTypes;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerListener implements MessageListener {

    private static final Logger logger = LoggerFactory.getLogger(ServerListener.class);

    private Set<Handler> handlers;
    private ObjectOutput output;
    /**
     * Handlers get this wrapper, not output, so a handler closing its stream ends the whole
     * session with a CLOSE message.
     */
    private ObjectOutput ooWrapper;
    /**
     * Shared with the wrapper's close; cleared by whichever teardown runs first.
     */
    private AtomicBoolean isActive;
    private ReadThread readThread;
    private ListenerMonitor monitor;

    public ServerListener(
            Set<Handler> handlers,
            ObjectOutput output,
            ReadThread thread,
            ListenerMonitor monitor) throws IOException {

        this.handlers = handlers;
        this.isActive = new AtomicBoolean(true);
        this.output = output;
        this.monitor = monitor;
        this.readThread = thread;

        this.ooWrapper = new ObjectOutputWrapper(this.output) {

            @Override
            public void close() throws IOException {
                // Only the first of this close and error does teardown.
                if (isActive.getAndSet(false)) {
                    // Runs before CLOSE is sent. A handler that closes its stream from
                    // closeSession finds isActive false and does nothing.
                    disposeHandlers();
                    Message msg = new MessageImpl(ServiceMessageTypes.ADMIN.name(), ServiceMessageTypes.CLOSE);

                    try {
                        // Goes to the wrapped stream. If it throws, the finally still stops the
                        // reader, notifies the monitor and closes the stream, and the exception
                        // reaches close, which logs it.
                        writeObject(msg);
                    } finally {
                        readThread.stop();
                        monitor.notifyListenerEnd(ServerListener.this);
                        super.close();
                    }
                }
            }
        };

        // An IOException from any handler escapes the constructor, and the handlers after it never
        // get openSession.
        for (Handler handler : this.handlers) {
            handler.openSession(ooWrapper);
        }
    }

    private void disposeHandlers() {
        for (Handler handler : handlers) {
            handler.closeSession();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        String adminType = ServiceMessageTypes.ADMIN.name();

        if (msg.getType().equals(adminType)) {
            if (ServiceMessageTypes.CLOSE.equals(msg.getContent())) {
                // Cleared first so that messages dispatched later, and any later close or error,
                // do nothing.
                isActive.set(false);
                disposeHandlers();
                try {
                    Message newMsg = new MessageImpl(
                            ServiceMessageTypes.ADMIN.name(),
                            ServiceMessageTypes.CLOSEACK);

                    // Sent on the raw output, not the wrapper; the client's close is waiting for
                    // it.
                    output.writeObject(newMsg);

                    // This runs on the read thread itself. stop closes the input and clears the
                    // flag, so the loop ends instead of reading again.
                    readThread.stop();

                    output.close();
                } catch (IOException ex) {
                    logger.error("IOException while processing closing message", ex);
                    // The output is still closed after a failed write.
                    try {
                        output.close();
                    } catch (IOException closeEx) {
                        logger.error("IOException when closing connection ", closeEx);
                    }
                } finally {
                    // Repeats the earlier stop for the failure path; a second call does nothing.
                    readThread.stop();
                    monitor.notifyListenerEnd(this);
                }
            }
        } else {
            if (isActive.get()) {
                for (Handler handler : handlers) {
                    handler.handleMessage(msg);
                }
            }
        }
    }

    @Override
    public void close() {
        try {
            // Shares the wrapper's close path, so it is skipped once another teardown has run.
            ooWrapper.close();
        } catch (IOException ex) {
            logger.error("IOException while closing the connection", ex);
        }
    }

    @Override
    public void error() {
        if (isActive.getAndSet(false)) {
            try {
                // A failing handler must not stop the reader shutdown and monitor notification
                // that follow.
                disposeHandlers();
            } catch (Exception ex) {
                logger.error("Exception when disposing handlers ", ex);
            }
            readThread.stop();
            monitor.notifyListenerEnd(this);
            try {
                output.close();
            } catch (IOException ex) {
                logger.error("IOException when closing connection ", ex);
            }
        }
    }
}
