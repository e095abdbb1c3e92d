package com.evvelio.silbops.mapreduce.scaling;

import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entered when a state gets an event the protocol does not allow there. It logs the error with
 * the state and the message, and ignores every later event.
 */
public class ErrorState extends AbstractState {

    private static final Logger logger = LoggerFactory.getLogger(ErrorState.class);

    private final ScalingState previous;
    private final Message cause;

    public ErrorState(ScalingState previous, Message cause) {
        this.previous = previous;
        this.cause = cause;
    }

    @Override
    public void init(ScalingContext context) {
        logger.error("Scaling protocol error in {} on {}", previous, cause);
    }

    @Override
    public void handleMessage(ScalingContext context, Message message, AdminEvent event) {
        logger.warn("Ignoring {} after a scaling protocol error", event);
    }
}
