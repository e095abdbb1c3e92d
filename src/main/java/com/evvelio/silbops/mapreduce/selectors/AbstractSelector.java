/*
 * Base for selectors over a stage with a fixed number of slices. The constructor checks the size
 * and builds the operator's broadcast slice once. Subclasses route each message through getSlice,
 * usually by picking an index from 0 to size-1 and wrapping it with newSlice.
 */
package com.evvelio.silbops.mapreduce.selectors;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.SliceImpl;
import com.evvelio.silbops.mapreduce.operators.OperatorType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class AbstractSelector implements Selector {

    private static final long serialVersionUID = 1L;

    private int size;
    private OperatorType operator;
    private Slice broadcast;

    protected AbstractSelector(OperatorType opType, int size) {
        // A stage needs at least one slice, so a zero or negative size fails before any field is
        // set.
        if (size <= 0)
            throw new IllegalArgumentException("Wrong size for layer: " + size);
        this.size = size;
        operator = Objects.requireNonNull(opType);
        broadcast = SliceImpl.getBroadcast(opType);
    }

    protected Slice newSlice(int sliceID) {
        return new SliceImpl(operator, sliceID);
    }

    @Override
    public List<Slice> getAllSlices() {
        List<Slice> list = new ArrayList<>(size);
        for (int sliceID = 0; sliceID < size; sliceID++) {
            list.add(new SliceImpl(operator, sliceID));
        }

        return list;
    }

    @Override
    public Slice getBroadcastSlice() {
        return broadcast;
    }

    @Override
    public int getSize() {
        return size;
    }
}
