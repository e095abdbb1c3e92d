package com.evvelio.silbops.mapreduce.scaling;

/**
 * A scaling state with nothing to do on entry.
 */
public abstract class AbstractState implements ScalingState {

    @Override
    public void init(ScalingContext context) {
    }
}
