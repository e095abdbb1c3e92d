/*
 * Contract for one step of the scaling state machine: init prepares the state for a context, and
 * handleMessage reacts to each admin event.
 */
package com.evvelio.silbops.mapreduce.scaling;

import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.Message;

public interface ScalingState {

    void init(ScalingContext context);

    void handleMessage(ScalingContext context, Message message, AdminEvent event);
}
