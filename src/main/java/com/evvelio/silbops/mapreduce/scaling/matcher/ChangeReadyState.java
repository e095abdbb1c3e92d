/*
 * Last matcher state of a scaling round: a CHANGE_MATCHER event resets the context, a SCALE_END
 * event is ignored, and any other event moves the context to an ErrorState that records this state
 * and the offending message.
 */
package com.evvelio.silbops.mapreduce.scaling.matcher;

import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.scaling.AbstractState;
import com.evvelio.silbops.mapreduce.scaling.ErrorState;
import com.evvelio.silbops.mapreduce.scaling.ScalingContext;

/**
 * State definition that is used whenever a matcher is ready to change state.
 */
public class ChangeReadyState extends AbstractState {

    @Override
    public void handleMessage(ScalingContext context, Message message, AdminEvent event) {
        if (AdminEvent.CHANGE_MATCHER.equals(event)) {
            // reset runs the context's Runnable, which ends the round and returns control to
            // whatever that Runnable sets up.
            context.reset();
        } else if (!AdminEvent.SCALE_END.equals(event)) {
            context.setState(new ErrorState(this, message));
        }
    }
}
