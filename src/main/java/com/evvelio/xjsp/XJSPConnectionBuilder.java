package com.evvelio.xjsp;

import com.evvelio.xjsp.features.DefaultFeatureMap;
import com.evvelio.xjsp.features.DefaultXJSPHandler;
import com.evvelio.xjsp.features.FeatureHandler;
import com.evvelio.xjsp.features.Session;
import com.evvelio.xjsp.features.SessionListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides methods to create new client connections to XJSP 
 * servers.
 */
public class XJSPConnectionBuilder {

    /** Feature map to be used in the newly created connections */
    private final DefaultFeatureMap featureMap;

    /** The session listeners */
    private List<SessionListener> listeners;

    /** Build a connection builder */
    public XJSPConnectionBuilder() {
        this.listeners = new ArrayList<>();

        // Register the XJSP feature
        featureMap = new DefaultFeatureMap();
        // The "xjsp" prefix is registered by default. Calling addFeatureHandler("xjsp", ...)
        // replaces this handler, because mapping an existing prefix overwrites it.
        featureMap.mapFeature("xjsp", new DefaultXJSPHandler());
    }

    /**
     * Adds a feature handler to all the new connections built by this
     * builder.
     * 
     * @param  prefix Feature prefix
     * @param  handler Feature handler
     * @return The current builder
     */
    public XJSPConnectionBuilder addFeatureHandler(String prefix, FeatureHandler handler) {
        // Mapping an existing prefix again replaces its handler.
        featureMap.mapFeature(prefix, handler);
        return this;
    }

    /**
     * Adds a session listener.
     * 
     * @param  listener The session listener
     * @return The current builder
     */
    public XJSPConnectionBuilder addSessionListener(SessionListener listener) {
        listeners.add(listener);
        return this;
    }

    /**
     * Connect to a remote XJSP server.
     * 
     * @param  hostname The remote server hostname
     * @param  port The TCP port of the server
     * @return The connected XJSP session
     * @throws IOException if something goes wrong during the connection
     */
    public Session connect(String hostname, int port) throws IOException {
        // Every session keeps this builder's feature map object itself. Features added after
        // connect() therefore also change prefix lookup in sessions that are already open.
        return new XJSPClient(featureMap, listeners, hostname, port);
    }

    /**
     * Connect to a remote XJSP server through the default port.
     * 
     * @param  hostname The remote server hostname
     * @return The connected XJSP session
     * @throws IOException if something goes wrong during the connection
     */
    public Session connect(String hostname) throws IOException {
        // 2222 is the default port.
        return connect(hostname, 2222);
    }
}
