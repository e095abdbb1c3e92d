/*
 * Contract shared by every operator: handle one message, given a prev slice.
 */
package com.evvelio.silbops.mapreduce.operators;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.message.Message;

public interface Operator {
	
	void process(Slice prev, Message message);
}
