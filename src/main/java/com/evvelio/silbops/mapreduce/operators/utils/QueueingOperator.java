package com.evvelio.silbops.mapreduce.operators.utils;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.Operator;

/**
 * Queues every message for the operator on the queuer's thread, so the sender never waits.
 */
public class QueueingOperator implements Operator {

    private final Operator operator;
    private final Queuer queuer;

    public QueueingOperator(Operator operator, Queuer queuer) {
        this.operator = operator;
        this.queuer = queuer;
    }

    @Override
    public void process(Slice prev, Message message) {
        queuer.add(() -> operator.process(prev, message));
    }
}
