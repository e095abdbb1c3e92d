package com.evvelio.silbops.mapreduce.selectors;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.message.Message;

import java.io.Serializable;
import java.util.List;

/**
 * Used to get a slice from a message.
 */
public interface Selector extends Serializable {

    /**
     * Gets the slice for the given message.
     */
    public Slice getSlice(Message message);

    /**
     * Gets the slices in the stage.
     */
    public List<Slice> getAllSlices();

    /**
     * Gets the broadcast slice of the stage.
     */
    public Slice getBroadcastSlice();

    /**
     * Gets the stage size, i.e., the number of total slices in the stage. This
     * number must be greater than 0.
     */
    public int getSize();
}
