/*
 * Routes ordinary messages to the matchers through an AccessPoint operator, and drives the access
 * point's part of rescaling the matcher layer while relaying exit-point scale events to the
 * matchers. A matcher scale-in or scale-out runs as a chain of admin events. The start holds back
 * subscription messages and announces the old and new matcher selectors. CHANGE_MATCHER_READY
 * swaps in the new selector and releases the held messages, and EXIT_POINT_MATCHER_UPDATED ends
 * the round and counts down the shared scaling barrier. Between steps, background threads wait on
 * a coordinator latch and post the next event back to this manager's own slice, so the events
 * reach process in that order.
 */
package com.evvelio.silbops.mapreduce.managers;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.coord.DistributedCountDownLatch;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.AdminMessage;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.AccessPoint;
import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.scaling.Enqueuer;
import com.evvelio.silbops.mapreduce.selectors.MatcherSelector;
import com.evvelio.silbops.mapreduce.selectors.Selector;
import com.evvelio.silbops.mapreduce.stream.Stream;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessPointManager implements Operator {

    private static final Logger logger = LoggerFactory.getLogger(AccessPointManager.class);

    private Selector selector;
    /**
     * Set only while a matcher rescale is in progress; resetTemporaryFields clears it together
     * with phase and enqueuer.
     */
    private Selector newSelector;
    private Stream output;
    /**
     * Either the AccessPoint itself or a KeyEnqueuer wrapping it while messages with one key are
     * held back.
     */
    private Operator operator;
    /**
     * This manager's own slice, where waiter threads send the next admin event; the slice
     * parameter of process shadows it.
     */
    private Slice slice;
    private AdminEvent phase;
    private Enqueuer enqueuer;
    private Coordinator client;

    public AccessPointManager(Coordinator client, Slice slice, Stream output) {
        this.client = Objects.requireNonNull(client);
        this.slice = Objects.requireNonNull(slice);
        this.output = Objects.requireNonNull(output);
        this.selector = getSelector("/instances");
        this.operator = new AccessPoint(selector, output);
        resetTemporaryFields();
    }

    private void resetTemporaryFields() {
        this.enqueuer = null;
        this.newSelector = null;
        this.phase = null;
    }

    /* Obtains the matcher number which allows to build the selector */
    private Selector getSelector(String path) {
        // The matcher count is the number of coordinator children under "/matcher" plus the path,
        // e.g. three children of /matcher/instances give a MatcherSelector(3).
        int matchers = client.getChildren("/matcher" + path).size();
        return new MatcherSelector(matchers);
    }

    @Override
    public void process(Slice slice, Message message) {
        if (message.isAdmin()) {
            AdminEvent event = message.get(Key.ADMIN_EVENT, AdminEvent.class);
            OperatorType scalingLayer = message.get(Key.LAYER, OperatorType.class);

            // Admin messages are dispatched on the layer being rescaled, which is carried in the
            // message.
            switch (scalingLayer) {
                case ACCESS_POINT:
                    if (event == AdminEvent.SCALE_IN) {
                        // An access-point scale-in only counts down the scaling barrier, using the
                        // current number of access points as the count.
                        int accessPoints = client.getChildren("/accesspoint/instances").size();
                        signalScaleEnd(accessPoints);
                    }
                    break;
                case MATCHER:
                    processMatcherMsg(message, event);
                    break;
                case EXIT_POINT:
                    // Exit point scale events are broadcast to the matchers, SCALE_END too, so
                    // their streams switch to the new exit points.
                    if (event == AdminEvent.SCALE_IN || event == AdminEvent.SCALE_OUT || event == AdminEvent.SCALE_END) {
                        output.send(selector.getBroadcastSlice(), message);
                    }
                    break;
                default:
                    break;
            }
        } else {
            operator.process(slice, message);
        }
    }

    private void processMatcherMsg(Message message, AdminEvent event) {
        switch (event) {
            case SCALE_IN:
            case SCALE_OUT: {
                phase = event;
                this.newSelector = getSelector("/newinstances");
                // From here until CHANGE_MATCHER_READY, messages carrying a subscription are held
                // back.
                createEnqueuerFor(Key.SUBSCRIPTION);
                // The latch counts the matchers taking part: the old set on scale-in, the new set
                // on scale-out, e.g. scaling out to 4 matchers waits for 4 countdowns.
                Selector selectorToUse = (event == AdminEvent.SCALE_IN) ? selector : newSelector;
                createWaiter(AdminEvent.CHANGE_MATCHER_READY, selectorToUse.getAllSlices().size());
                Message msg = message.put(Key.MATCHER_SELECTOR, selector).put(Key.NEW_MATCHER_SELECTOR, newSelector);

                // A set, so that a slice present in both selectors (by Slice equality) receives
                // the message only once.
                Set<Slice> allMatchers = new HashSet<>();
                allMatchers.addAll(selector.getAllSlices());
                allMatchers.addAll(newSelector.getAllSlices());

                for (Slice matcher : allMatchers) {
                    output.send(matcher, msg);
                }
                break;
            }
            case SCALE_END: {
                output.send(selector.getBroadcastSlice(), message);
                break;
            }
            case CHANGE_MATCHER_READY: {
                // Must run before selector is replaced, because it addresses the old matchers
                // through selector.
                sendChangeExitPointMatcherMessage(message);
                // Set before the flush so that queued subscriptions are processed by an
                // AccessPoint routing with the new selector.
                enqueuer.setOperator(new AccessPoint(newSelector, output));
                output.changeBroadcastView();
                selector = newSelector;
                flushQueuedMessages();
                enqueueNotificationIfScaleOut();
                int exitPoints = client.getChildren("/exitpoint/instances").size();
                createWaiter(AdminEvent.EXIT_POINT_MATCHER_UPDATED, exitPoints);
                break;
            }
            case EXIT_POINT_MATCHER_UPDATED: {
                // Only a scale-out installs the notification enqueuer; after a scale-in, enqueuer
                // is already null here and flushing would fail.
                if (AdminEvent.SCALE_OUT.equals(phase)) {
                    flushQueuedMessages();
                }

                resetTemporaryFields();
                int accessPoints = client.getChildren("/accesspoint/instances").size();
                signalScaleEnd(accessPoints);
                break;
            }
            default:
                // Any other matcher-layer event reaching the access point is rejected.
                throw new IllegalArgumentException("Unknown AdminEvent: " + event);
        }
    }

    private void signalScaleEnd(int count) {
        final String path = "/scaling/barrier";
        // The count passed is the number of access points.
        client.countDownLatch(path, count);
    }

    private void createWaiter(final AdminEvent event, final int count) {
        // Waits on the barrier in a separate thread, then sends the given event to this slice
        (new Thread(new Runnable() {
            @Override
            public void run() {
                final String path = "/accesspoint/barrier";
                DistributedCountDownLatch latch = AccessPointManager.this.client.createLatch(path, count);

                try {
                    latch.initialize();
                    latch.await();
                    latch.dispose();
                    Message message = (new AdminMessage())
                            .put(Key.ADMIN_EVENT, event)
                            .put(Key.LAYER, OperatorType.MATCHER);
                    output.send(AccessPointManager.this.slice, message);
                } catch (Exception e) {
                    // The failure is only logged; the follow-up event is then never sent, so the
                    // rescale does not advance.
                    logger.warn("Exception when awaiting unlock from ExitPoints", e);
                }
            }
        })).start();
    }

    private void createEnqueuerFor(Key key) {
        // Wraps whatever operator is current; flushQueuedMessages undoes the wrap, so each call
        // must be followed by a flush.
        enqueuer = new KeyEnqueuer(operator, key);
        operator = enqueuer;
    }

    private void sendChangeExitPointMatcherMessage(Message message) {
        Message changeMoEPmsg = message.put(Key.ADMIN_EVENT, AdminEvent.CHANGE_MATCHER_ON_EXIT_POINT);
        sendMessageToAllSlices(selector, changeMoEPmsg);

        Message changeMatcherMsg = message.put(Key.ADMIN_EVENT, AdminEvent.CHANGE_MATCHER);
        sendMessageToAllSlices(newSelector, changeMatcherMsg);
    }

    private void sendMessageToAllSlices(Selector selector, Message message) {
        for (Slice slice : selector.getAllSlices()) {
            output.send(slice, message);
        }
    }

    private void flushQueuedMessages() {
        enqueuer.flush();
        // Restores the operator that the enqueuer wraps, which is the new AccessPoint after
        // CHANGE_MATCHER_READY.
        operator = enqueuer.getOperator();
        enqueuer = null;
    }

    private void enqueueNotificationIfScaleOut() {
        // During a scale out, messages carrying a notification are queued
        // until the exit points have updated their matchers
        if (AdminEvent.SCALE_OUT.equals(phase)) {
            createEnqueuerFor(Key.NOTIFICATION);
        }
    }

    /* Queues the messages that contain the given key */
    private static class KeyEnqueuer extends Enqueuer {

        private Key key;

        public KeyEnqueuer(Operator operator, Key key) {
            super(operator);
            this.key = key;
        }

        @Override
        protected boolean isToEnqueue(Slice slice, Message message) {
            // Only messages containing the key are selected for queueing; all others are not.
            return message.containsKey(key);
        }
    }
}
