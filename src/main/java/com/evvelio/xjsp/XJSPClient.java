package com.evvelio.xjsp;

import com.evvelio.xjsp.features.FeatureMap;
import com.evvelio.xjsp.features.Session;
import com.evvelio.xjsp.features.SessionListener;
import com.evvelio.xjsp.session.ClientNegotiationState;
import com.evvelio.xjsp.session.ClosingState;
import com.evvelio.xjsp.session.ConnectionContext;
import com.evvelio.xjsp.textstream.TextClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side session. close() blocks until the connection context has been disposed, using the
 * one-slot queue as a one-shot handoff.
 */
class XJSPClient implements Session {

    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(XJSPClient.class);

    /** The XJSP client */
    private final TextClient client;

    /** The feature map of the XJSP client */
    private final FeatureMap features;

    /** Session attributes */
    private final Map<String, Object> attributes;

    /** Connection context handling the protocol states */
    private final ConnectionContext handler;

    /** 
     * Blocking queue used to synchronize the closure of this session with the
     * closure of the connection associated with this session.
     */
    private final BlockingQueue<Object> closing;

    /** Is this session open? */
    private boolean isOpen;

    /**
     * Constructs and connected a XJSP client according to the desired 
     * features and hostname.
     * 
     * @param  features Feature map
     * @param  listeners List of session listeners
     * @param  hostname FQN o the XJSP server
     * @param  port TCP port the server is listening to
     * @throws IOException if something goes wrong with the connection
     */
    XJSPClient(FeatureMap features, List<SessionListener> listeners, String 
            hostname, int port) throws IOException {
        this.attributes = new HashMap<>();
        this.features = features;
        this.isOpen = true;

        ClientNegotiationState state = new ClientNegotiationState(features);
        // dispose() leaves a token in the queue for close() to take, now or later, so a connection
        // disposed while close() is never called does not hold the disposing thread. The volatile
        // flag lets only the first dispose() hand over a token, so put never waits.
        this.handler = new ConnectionContext(state, listeners) {
            private volatile boolean isDisposed = false;
            
            @Override
            public void dispose() {
                super.dispose();
                try {
                    if (!isDisposed) {
                        isDisposed = true;
                        XJSPClient.this.closing.put(new Object());
                    }
                } catch (InterruptedException ex) {
                    XJSPClient.logger.error("Unexpected exception", ex);
                }
            }
        };
        // The anonymous context reads this field only when dispose() runs, so it must be assigned
        // before connect() starts the connection.
        this.closing = new ArrayBlockingQueue<>(1);

        client = new TextClient(handler, hostname, port);
        client.connect();
    }

    @Override
    public Object getAttribute(String attribute) {
        return attributes.get(attribute);
    }

    @Override
    public void setAttribute(String attribute, Object value) {
        attributes.put(attribute, value);
    }

    @Override
    public void removeAttribute(String attribute) {
        attributes.remove(attribute);
    }

    @Override
    public void close() {
        // Only the first call does any work. isOpen is cleared in the finally block, so an
        // interrupted close is not retried.
        if (isOpen) {
            // Entering ClosingState starts the shutdown, and take() then waits for the context's
            // dispose() signal.
            handler.setState(new ClosingState());
            try {
                closing.take();
                // The client is disconnected only after disposal has been signalled.
                client.disconnect();
            } catch(InterruptedException ex) {
                logger.error("Unexpected exception", ex);
            } finally {
                isOpen = false;
            }
        }
    }

    @Override
    public void sendErrorMessage(int errorCode, String errorMessage) throws IOException {
        // A null sourceId means the error has no causing message.
        sendErrorMessage(errorCode, errorMessage, null);
    }

    @Override
    public void sendErrorMessage(int errorCode, String errorMessage, String sourceId) throws IOException {
        handler.getChannel().sendErrorMessage(
                errorCode, 
                errorMessage, 
                sourceId);
    }

    @Override
    public void sendMessage(String feature, String type, Object payload) throws IOException {
        // The feature map is passed so the feature name can be written with its mapped prefix.
        handler.getChannel().sendMessage(feature, type, payload, features);
    }
}
