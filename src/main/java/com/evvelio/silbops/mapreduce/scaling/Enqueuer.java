package com.evvelio.silbops.mapreduce.scaling;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.Operator;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Holds the messages that subclasses select, and passes the others on to the current operator at
 * once. flush() replays the held ones, in order and with a null slice, to the current operator.
 */
public abstract class Enqueuer implements Operator {

    private final Queue<Message> queue = new ArrayDeque<>();
    private Operator operator;

    public Enqueuer(Operator operator) {
        this.operator = operator;
    }

    protected abstract boolean isToEnqueue(Slice slice, Message message);

    @Override
    public void process(Slice slice, Message message) {
        if (isToEnqueue(slice, message)) {
            queue.add(message);
        } else {
            operator.process(slice, message);
        }
    }

    public void flush() {
        while (!queue.isEmpty()) {
            operator.process(null, queue.poll());
        }
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }
}
