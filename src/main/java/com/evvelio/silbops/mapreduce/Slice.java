package com.evvelio.silbops.mapreduce;

import java.io.Serializable;

/**
 * One node of a layer of the topology, or the broadcast slice that stands for all of a layer.
 */
public interface Slice extends Serializable {
}
