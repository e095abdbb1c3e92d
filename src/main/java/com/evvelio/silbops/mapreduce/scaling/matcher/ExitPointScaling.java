/*
 * Matcher state used while the exit-point layer is scaled. It swaps the shared operator for an
 * enqueuer whose isToEnqueue picks notification messages from slices already marked, and it marks
 * one slice for each exit-point scale message, starting with the message that entered this state.
 * When the number of marked slices reaches the number of access points, it flushes the enqueuer
 * and puts its operator back into the shared reference. It then gives the matcher an
 * ExitPointSelector sized to the new exit points, counts down the scaling barrier and resets the
 * context.
 */
package com.evvelio.silbops.mapreduce.scaling.matcher;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.scaling.AbstractState;
import com.evvelio.silbops.mapreduce.scaling.Enqueuer;
import com.evvelio.silbops.mapreduce.scaling.ErrorState;
import com.evvelio.silbops.mapreduce.scaling.ScalingContext;
import com.evvelio.silbops.mapreduce.selectors.ExitPointSelector;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class ExitPointScaling extends AbstractState {

    private Coordinator client;
    private SliceEnqueuer enqueuer;
    /**
     * Shared slot for the operator that processes messages; while this state is active it holds
     * the enqueuer.
     */
    private AtomicReference<Operator> operator;
    /**
     * Access-point instance count, read once in init; completion is reached when the marked slices
     * equal this number.
     */
    private int accessPoints;
    /**
     * Count of new exit-point instances, read in init and passed to the ExitPointSelector at
     * completion.
     */
    private int newExitPoints;

    public ExitPointScaling(Coordinator client, AtomicReference<Operator> operator) {
        this.client = Objects.requireNonNull(client);
        this.operator = Objects.requireNonNull(operator);
        // The enqueuer wraps whatever operator the reference holds now and then takes its place,
        // so anyone reading the reference afterwards gets the enqueuer.
        this.enqueuer = new SliceEnqueuer(operator.get());
        this.operator.set(enqueuer);
    }

    @Override
    public void init(ScalingContext context) {
        accessPoints = client.getChildren("/accesspoint/instances").size();
        newExitPoints = client.getChildren("/exitpoint/newinstances").size();

        // The slice of the message that caused the switch into this state is marked right away, as
        // the first of the expected reports.
        addSlice(context);
    }

    @Override
    public void handleMessage(ScalingContext context, Message message, AdminEvent event) {
        OperatorType opType = message.get(Key.LAYER, OperatorType.class);
        // Only further SCALE_IN or SCALE_OUT messages for the exit-point layer are accepted;
        // anything else, including other layers, goes to ErrorState.
        if ((AdminEvent.SCALE_IN == event || AdminEvent.SCALE_OUT == event) &&
            opType == OperatorType.EXIT_POINT) {
            addSlice(context);
        } else {
            context.setState(new ErrorState(this, message));
        }
    }

    private void addSlice(ScalingContext context) {
        enqueuer.addSlice(context.getSlice());

        // Example: with 3 access points the third distinct slice completes the step; a slice
        // reported twice throws in addSlice before reaching this check.
        if (enqueuer.markedSlices.size() == accessPoints) {
            enqueuer.flush();
            operator.set(enqueuer.getOperator());
            context.getMatcher().setSelector(new ExitPointSelector(newExitPoints));

            signalScaleEnd();

            context.reset();
        }
    }

    private void signalScaleEnd() {
        String path = "/scaling/barrier";
        // The latch at /scaling/barrier is counted down with the current number of matcher
        // instances.
        int matchers = client.getChildren("/matcher/instances").size();
        client.countDownLatch(path, matchers);
    }

    private static class SliceEnqueuer extends Enqueuer {

        private Set<Slice> markedSlices = new HashSet<>();

        public SliceEnqueuer(Operator delegate) {
            super(delegate);
        }

        @Override
        protected boolean isToEnqueue(Slice slice, Message message) {
            // Returns true only for notification messages from a marked slice; every other message
            // gets false.
            if (markedSlices.contains(slice) && message.containsKey(Key.NOTIFICATION)) {
                return true;
            } else {
                return false;
            }
        }

        public void addSlice(Slice slice) {
            // Set.add returns false for a slice already present, so a duplicate report is rejected
            // with IllegalStateException instead of being counted again.
            boolean isNewSlice = markedSlices.add(slice);
            if (!isNewSlice) {
                throw new IllegalStateException("Slice " + slice + " already marked");
            }
        }
    }

}
