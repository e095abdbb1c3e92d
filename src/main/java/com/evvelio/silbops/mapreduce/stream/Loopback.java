package com.evvelio.silbops.mapreduce.stream;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.mapreduce.stream.socket.Output;

import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;

/**
 * Simulates an output node using a simple loop. This class is used to write
 * directly to the operator inside the node, without an external communication.
 */
public class Loopback implements Output {

    private Slice slice;
    private Operator operator;

    public Loopback(Slice slice, Operator operator) {
        // Both are checked up front, so a bad argument fails here and not on a later write.
        this.slice = Objects.requireNonNull(slice);
        this.operator = Objects.requireNonNull(operator);
    }

    public Slice getSlice() {
        return slice;
    }

    @Override
    public void write(Serializable object) throws IOException {
        // Only silbops Messages are accepted; any other Serializable throws ClassCastException.
        operator.process(slice, (Message) object);
    }

    @Override
    public void close() {
        // After close, write throws NullPointerException.
        slice = null;
        operator = null;
    }
}
