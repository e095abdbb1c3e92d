/*
 * Routes matcher-stage messages: notifications and connections go to the broadcast slice, and a
 * subscription goes to one slice chosen from its hash, so the same subscription always lands on
 * the same slice.
 */
package com.evvelio.silbops.mapreduce.selectors;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.OperatorType;

public class MatcherSelector extends AbstractSelector {

    private static final long serialVersionUID = 1L;

    public MatcherSelector(int matchers) {
        super(OperatorType.MATCHER, matchers);
    }

    @Override
    public Slice getSlice(Message message) {
        Slice slice = null;
        if (message.containsKey(Key.NOTIFICATION) || message.containsKey(Key.CONNECTION)) {
            slice = getBroadcastSlice();
        } else if (message.containsKey(Key.SUBSCRIPTION)) {
            int hash = message.get(Key.SUBSCRIPTION).hashCode();
            // The remainder lies between -(size-1) and size-1, so Math.abs always gives a valid
            // index; with size 5, hash -1 gives slice 1.
            int sliceID = Math.abs(hash % getSize());
            slice = newSlice(sliceID);
        } else {
            throw new IllegalArgumentException("Unknown message: " + message);
        }

        return slice;
    }
}
