package com.evvelio.silbops.mapreduce.selectors;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.OperatorType;

/**
 * Selects the exit point slice from the message sequence number, modulo the
 * number of exit points.
 */
public class ExitPointSelector extends AbstractSelector {

    private static final long serialVersionUID = 1L;

    public ExitPointSelector(int numExitPoint) {
        super(OperatorType.EXIT_POINT, numExitPoint);
    }

    @Override
    public Slice getSlice(Message message) {
        // The long sequence is narrowed to int before the modulo, so only its low 32 bits decide
        // the slice.
        int sequence = (int) message.getMessageID().getSequenceNumber();
        // Java's % keeps the dividend's sign, and abs brings it into 0 to size-1. For example, -7
        // % 5 = -2 gives slice 2.
        int sliceID = Math.abs(sequence % getSize());
        return newSlice(sliceID);
    }
}
