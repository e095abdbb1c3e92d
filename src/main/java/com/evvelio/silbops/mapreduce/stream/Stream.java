package com.evvelio.silbops.mapreduce.stream;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.message.Message;

/**
 * This sends messages to slices, and broadcast routing depends on a view that can be switched.
 */
public interface Stream {

    /**
     * Changes the view used to route broadcast messages.
     */
    public void changeBroadcastView();

    /**
     * Sends the message through the stream to the given slice.
     */
    public void send(Slice slice, Message message);

}
