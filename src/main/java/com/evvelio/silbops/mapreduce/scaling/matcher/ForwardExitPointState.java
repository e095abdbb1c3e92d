/*
 * Matcher state entered once the new matcher holds all its subscriptions. A
 * CHANGE_MATCHER_ON_EXIT_POINT event is broadcast to every exit point and the state moves to
 * ChangeReadyState. A CHANGE_MATCHER event moves to ChangeReadyState and is handled there at once,
 * and any other event leads to ErrorState.
 */
package com.evvelio.silbops.mapreduce.scaling.matcher;

import com.evvelio.silbops.mapreduce.SliceImpl;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.scaling.AbstractState;
import com.evvelio.silbops.mapreduce.scaling.ErrorState;
import com.evvelio.silbops.mapreduce.scaling.ScalingContext;
import com.evvelio.silbops.mapreduce.scaling.ScalingState;
import com.evvelio.silbops.mapreduce.stream.Stream;

import java.util.Objects;

/**
 * State definition that forwards the change message to the exit points.
 */
public class ForwardExitPointState extends AbstractState {

    private Stream output;

    public ForwardExitPointState(Stream output) {
        this.output = Objects.requireNonNull(output);
    }

    @Override
    public void handleMessage(ScalingContext context, Message message, AdminEvent event) {
        if (AdminEvent.CHANGE_MATCHER_ON_EXIT_POINT.equals(event)) {
            // The same message goes to the broadcast slice of the exit-point layer, so each exit
            // point receives the change.
            output.send(SliceImpl.getBroadcast(OperatorType.EXIT_POINT), message);
            context.setState(new ChangeReadyState());

        } else if (AdminEvent.CHANGE_MATCHER.equals(event)) {
            ScalingState state = new ChangeReadyState();
            context.setState(state);
            // The event is passed to the new state directly, so CHANGE_MATCHER resets the context
            // now instead of waiting for another message.
            state.handleMessage(context, message, event);

        } else {
            context.setState(new ErrorState(this, message));
        }
    }
}
