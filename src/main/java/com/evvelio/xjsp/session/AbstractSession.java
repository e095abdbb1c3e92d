/*
 * Supplies the sending and attribute parts of a Session by forwarding to one message channel and
 * one attribute map, both fixed at construction.
 */
package com.evvelio.xjsp.session;

import com.evvelio.xjsp.features.FeatureMap;
import com.evvelio.xjsp.features.MessageChannel;
import com.evvelio.xjsp.features.Session;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A session that sends through a message channel, naming features by the prefixes of its feature
 * map, and keeps its attributes in a map. Subclasses say how it closes.
 */
public abstract class AbstractSession implements Session {

    private final MessageChannel channel;
    private final FeatureMap features;
    private final Map<String, Object> attributes = new HashMap<>();

    public AbstractSession(MessageChannel channel, FeatureMap features) {
        this.channel = channel;
        this.features = features;
    }

    @Override
    public void sendMessage(String feature, String type, Object payload) throws IOException {
        // Passes the session's own feature map on each call, so every message of this session is
        // named against the same map.
        channel.sendMessage(feature, type, payload, features);
    }

    @Override
    public void sendErrorMessage(int errorCode, String errorMessage) throws IOException {
        // Without a source id, the error goes out with a null source id.
        sendErrorMessage(errorCode, errorMessage, null);
    }

    @Override
    public void sendErrorMessage(int errorCode, String errorMessage, String sourceId) throws IOException {
        channel.sendErrorMessage(errorCode, errorMessage, sourceId);
    }

    @Override
    public Object getAttribute(String attribute) {
        // Null when the attribute was never set or has been removed.
        return attributes.get(attribute);
    }

    @Override
    public void setAttribute(String attribute, Object value) {
        // Setting an existing name replaces its value.
        attributes.put(attribute, value);
    }

    @Override
    public void removeAttribute(String attribute) {
        attributes.remove(attribute);
    }
}
