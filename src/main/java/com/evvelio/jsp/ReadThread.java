/*
 * Runs one background thread that reads Message objects in turn from an ObjectInput and hands each
 * one to a MessageListener. start launches the thread only while not already started. stop clears
 * the flag and closes the input, which makes a blocked readObject fail so the loop exits.
 * setMessageListener has to be called before start, because the loop calls the listener without a
 * null check.
 */
package com.evvelio.jsp;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadThread {

    private static final Logger logger = LoggerFactory.getLogger(ReadThread.class);

    /**
     * The classes a peer may send: this project's and those of java.lang and java.util. Each
     * ObjectInputStream of a JSP session takes it before it reads anything; any other class is refused.
     */
    public static final ObjectInputFilter FILTER =
            ObjectInputFilter.Config.createFilter("com.evvelio.**;java.lang.*;java.util.*;!*");

    /**
     * Shared by start, stop and the loop; its getAndSet calls decide which caller acts.
     */
    private AtomicBoolean started = new AtomicBoolean();
    private ObjectInput input;
    private MessageListener listener;
    private Thread thread;
    private boolean enableLog;

    public ReadThread(ObjectInput input, boolean enableLog) {
        this.input = input;
        this.thread = new Thread(new Dispatcher());
        this.enableLog = enableLog;
    }

    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (!started.getAndSet(true)) {
            thread.start();
        }
    }

    public void stop() {
        if (started.getAndSet(false)) {
            try {
                this.input.close();
            } catch (IOException ex) {
                log("Exception when closing ObjectInput.", ex);
            }
        }
    }

    private class Dispatcher implements Runnable {

        @Override
        public void run() {
            while (started.get()) {
                try {
                    // A non-Message object raises ClassCastException, which the catch below treats
                    // like any read failure.
                    final Message message = (Message) input.readObject();
                    listener.handleMessage(message);
                } catch (Exception ex) {
                    // Only the first failure while still started reports error. After stop has
                    // closed the input, the resulting exception is dropped silently and the loop
                    // ends.
                    if (started.getAndSet(false)) {
                        log("Unable to read object", ex);
                        listener.error();
                    }
                }
            }
        }
    }

    private void log(String message, Throwable throwable) {
        if (enableLog) {
            logger.error(message, throwable);
        }
    }
}
