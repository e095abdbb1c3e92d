package com.evvelio.silbops.mapreduce.stream.socket;

import com.evvelio.jsp.MessageImpl;
import com.evvelio.jsp.ReadThread;
import com.evvelio.jsp.WeakObjectOutputStream;
import com.evvelio.jsp.client.ClientListener;
import com.evvelio.silbops.mapreduce.Slice;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;

/**
 * The client side of a JSP session: sends the features {"Slice": self}, then each object inside a
 * JSP message. close() sends CLOSE and waits for the peer's CLOSEACK, so it returns once the peer
 * has read all that was sent.
 */
class JSPOutput implements Output {

    private static final long CLOSE_TIMEOUT = 10000;

    private final ObjectOutput output;
    private final ClientListener listener;

    JSPOutput(Slice self, String host, int port) throws IOException {
        Socket socket = new Socket(host, port);
        // The output goes first: each side's ObjectInputStream waits for the other's header.
        output = new WeakObjectOutputStream(new ObjectOutputStream(socket.getOutputStream()));
        HashMap<String, Object> features = new HashMap<>();
        features.put("Slice", self);
        output.writeObject(features);
        ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
        input.setObjectInputFilter(ReadThread.FILTER);
        ReadThread readThread = new ReadThread(input, false);
        listener = new ClientListener(Collections.emptySet(), output, CLOSE_TIMEOUT, readThread);
        readThread.setMessageListener(listener);
        readThread.start();
    }

    @Override
    public synchronized void write(Serializable object) throws IOException {
        output.writeObject(new MessageImpl(object.getClass().getSimpleName(), object));
    }

    @Override
    public synchronized void close() {
        listener.close();
    }
}
