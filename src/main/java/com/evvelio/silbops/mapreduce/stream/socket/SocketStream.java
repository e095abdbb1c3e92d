/*
 * Messages reach remote slices through outputs kept per slice and the local slice through the
 * loopback, while the broadcast slice fans out over the current view. open, changeBroadcastView
 * and close are synchronized with one another, but send runs without the lock and reads the
 * volatile view and the concurrent outputs map, so a broadcast sees either the old view or the new
 * one whole. Until changeBroadcastView runs, slices added by open get direct sends but no
 * broadcasts.
 */
package com.evvelio.silbops.mapreduce.stream.socket;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.SliceData;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.stream.Loopback;
import com.evvelio.silbops.mapreduce.stream.Stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends messages to slices over one output per slice; the node's own slice goes through its
 * loopback. open() connects to the listed slices and keeps the list as the next broadcast view;
 * changeBroadcastView() makes it the view that the broadcast slice stands for, and closes the
 * outputs outside it.
 */
public class SocketStream implements Stream {

    private static final Logger logger = LoggerFactory.getLogger(SocketStream.class);

    private final Slice self;
    private final Slice broadcast;
    private final OutputFactory factory;
    private final Map<Slice, Output> outputs = new ConcurrentHashMap<>();
    private volatile Loopback loopback;
    /**
     * Replaced as a whole and never changed in place, so send can iterate it without a lock.
     */
    private volatile List<Slice> view = Collections.emptyList();
    /**
     * Read and written only inside synchronized methods, so it needs no volatile.
     */
    private List<Slice> nextView = Collections.emptyList();

    public SocketStream(Slice self, Slice broadcast, OutputFactory factory) {
        this.self = self;
        this.broadcast = broadcast;
        this.factory = factory;
    }

    public void setLoopback(Loopback loopback) {
        this.loopback = loopback;
    }

    public synchronized void open(List<SliceData> slices) {
        List<Slice> opened = new ArrayList<>();
        for (SliceData data : slices) {
            Slice slice = data.getSlice();
            opened.add(slice);
            // A slice that is already open keeps its output, and the loopback slice never gets
            // one. A slice whose output fails to open is still added to the view, so sends to it
            // are logged and dropped.
            if (!outputs.containsKey(slice) && !isLoopback(slice)) {
                try {
                    outputs.put(slice, factory.newOutput(self, data));
                } catch (IOException ex) {
                    logger.warn("Cannot open output to {}", data, ex);
                }
            }
        }
        nextView = opened;
    }

    @Override
    public synchronized void changeBroadcastView() {
        view = nextView;
        // Loops over a copy of the keys while removing from the map. The loopback slice is never
        // in the map, so it is never closed here.
        for (Slice slice : new ArrayList<>(outputs.keySet())) {
            if (!view.contains(slice)) {
                close(outputs.remove(slice));
            }
        }
    }

    @Override
    public void send(Slice slice, Message message) {
        if (broadcast.equals(slice)) {
            view.forEach(target -> write(target, message));
        } else {
            write(slice, message);
        }
    }

    private void write(Slice slice, Message message) {
        // For example, a broadcast over the view [A, self] writes to A's output and to the
        // loopback.
        Output output = isLoopback(slice) ? loopback : outputs.get(slice);
        if (output == null) {
            logger.warn("No output to {}, dropping {}", slice, message);
            return;
        }
        try {
            output.write(message);
        } catch (IOException ex) {
            logger.warn("Cannot write to {}", slice, ex);
        }
    }

    private boolean isLoopback(Slice slice) {
        // Reads the volatile field once, so the null check and the call use the same loopback.
        Loopback local = loopback;
        return local != null && local.getSlice().equals(slice);
    }

    /**
     * Closes and forgets every remote output but leaves the view, so later sends to those slices
     * are logged and dropped.
     */
    public synchronized void close() {
        outputs.values().forEach(this::close);
        outputs.clear();
    }

    private void close(Output output) {
        try {
            output.close();
        } catch (IOException ex) {
            logger.warn("Cannot close output", ex);
        }
    }
}
