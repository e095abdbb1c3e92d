package com.evvelio.silbops.mapreduce.stream;

/**
 * This is the lifecycle of a message source: call init before use and destroy to release it.
 */
public interface Input {
    /**
     * Initializes the input.
     */
    public void init();

    /**
     * Releases the resources held by the input.
     */
    public void destroy();
}
