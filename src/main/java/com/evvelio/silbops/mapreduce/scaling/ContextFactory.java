package com.evvelio.silbops.mapreduce.scaling;

/**
 * Creates the scaling context of each scaling round.
 */
public class ContextFactory {

    public ScalingContext newInstance(ScalingState state, Runnable onReset) {
        return new ScalingContext(state, onReset);
    }
}
