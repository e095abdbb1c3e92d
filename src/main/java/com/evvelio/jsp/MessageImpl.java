package com.evvelio.jsp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The domain object to be sent through the publish-subscribe bus.
 * 
 * This class encloses the message type, its payload and an optional context. All of them are serialized
 * explicitly when the object is sent to another host, so it is possible to reconstruct the same object in another node.
 */
public class MessageImpl implements Message {

    private static final long serialVersionUID = 1L;
    private transient String type;
    private transient Object payload;
    private transient Object context;

    public MessageImpl(String type, Serializable payload) {
        this(type, payload, null);
    }

    public MessageImpl(String type, Serializable payload, Serializable context) {
        this.type = type;
        this.payload = payload;
        this.context = context;
    }

    public String getType() {
        return type;
    }

    public Object getContent() {
        return payload;
    }

    public Object getContext() {
        return context;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(type);
        out.writeUnshared(payload);
        out.writeUnshared(context);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        type = (String) in.readObject();
        payload = in.readUnshared();
        context = in.readUnshared();
    }

    @Override
    public String toString() {
        return "[type=" + type + ", payload=" + payload + ", context=" + context + "]";
    }
}
