/*
 * Contract for a node that is booted with a coordinator and a slice ID and is later closed.
 */
package com.evvelio.silbops.mapreduce.node;

import com.evvelio.silbops.mapreduce.coord.Coordinator;

public interface Node {

	public abstract void boot(Coordinator coordinator, int sliceID);

	public abstract void close();

}
