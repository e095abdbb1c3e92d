/*
 * Rebuilds a matcher's subscriptions during matcher scaling. On SCALE_IN or SCALE_OUT it puts a
 * fresh Matcher in the context and records which slices must send state. It also splits this
 * instance's old subscriptions by the slice the new selector assigns to each and sends each part
 * to its slice as ADD_MATCHER_STATE. Each incoming ADD_MATCHER_STATE is merged into the context.
 * Once the context reports ready, every merged subscription is replayed into the new matcher as a
 * SUBSCRIBE, the access-point barrier is counted down, and the state moves to
 * ForwardExitPointState.
 */
package com.evvelio.silbops.mapreduce.scaling.matcher;

import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.AdminMessage;
import com.evvelio.silbops.mapreduce.message.Command;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.message.MessageID;
import com.evvelio.silbops.mapreduce.message.MessageImpl;
import com.evvelio.silbops.mapreduce.operators.Matcher;
import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.mapreduce.scaling.AbstractState;
import com.evvelio.silbops.mapreduce.scaling.ErrorState;
import com.evvelio.silbops.mapreduce.scaling.ScalingContext;
import com.evvelio.silbops.mapreduce.selectors.Selector;
import com.evvelio.silbops.mapreduce.stream.Stream;
import com.evvelio.silbops.model.Subscription;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State definition that takes care of reconfiguring the current matcher when a scaling operation is under way.
 */
public class StartMatcherScaling extends AbstractState {

    private static final Logger logger = LoggerFactory.getLogger(StartMatcherScaling.class);

    private Coordinator client;
    private Selector exitPointSelector;
    private Stream output;
    /**
     * Subscriptions per connection that this instance held before scaling; the source of the
     * outgoing state messages.
     */
    private Map<ConnectionID, Set<Subscription>> prevSubsMap;

    public StartMatcherScaling(Coordinator client, Selector selector, Stream output, Map<ConnectionID,
                               Set<Subscription>> prevSubsMap) {
        this.client = Objects.requireNonNull(client);
        this.exitPointSelector = Objects.requireNonNull(selector);
        this.output = Objects.requireNonNull(output);
        this.prevSubsMap = Objects.requireNonNull(prevSubsMap);
    }

    @Override
    public void handleMessage(ScalingContext context, Message message, AdminEvent event) {
        switch (event) {
            case SCALE_IN:
            case SCALE_OUT:
                Selector prevMatcherSelector = message.get(Key.MATCHER_SELECTOR, Selector.class);
                Selector newMatcherSelector = message.get(Key.NEW_MATCHER_SELECTOR, Selector.class);
                // The new matcher sends results through the exit-point selector and starts empty;
                // it is filled in checkReadyContext.
                context.setMatcher(new Matcher(exitPointSelector, output));

                List<Slice> expectedSlices = null;
                if (AdminEvent.SCALE_IN == event) {
                    // scaling in
                    expectedSlices = prevMatcherSelector.getAllSlices();
                    context.setExpectedSlices(expectedSlices);
                    sendMapToMatchers(createSubscriptionMapping(prevMatcherSelector, newMatcherSelector));
                } else if (AdminEvent.SCALE_OUT == event) {
                    // scaling out
                    expectedSlices = newMatcherSelector.getAllSlices();
                    context.setExpectedSlices(expectedSlices);
                    // Scale out: keys and routing both come from the new selector, so every new
                    // slice, including added ones, gets a message, possibly with an empty map.
                    sendMapToMatchers(createSubscriptionMapping(newMatcherSelector, newMatcherSelector));
                }
                // Readiness is checked after both kinds of event, because state messages may
                // already have been merged when the scale event arrives.
                checkReadyContext(context);
                break;
            case ADD_MATCHER_STATE:
                Map<ConnectionID, Set<Subscription>> newStateMap = message.get(Key.MATCHER_STATE, Map.class);
                // Maps from several matchers are unioned per connection, so two maps with the same
                // connection end up as one entry holding both sets.
                context.mergeMap(newStateMap);
                checkReadyContext(context);
                break;
            default:
                context.setState(new ErrorState(this, message));
        }
    }

    private void checkReadyContext(ScalingContext context) {
        if (context.isReady()) {
            Operator operator = context.getMatcher();
            for (Entry<ConnectionID, Set<Subscription>> entry : context.getSubscriptionMap().entrySet()) {
                // One SUBSCRIBE message per connection with message id 0; the subscription is set
                // on it for each replay.
                Message msg = new MessageImpl(new MessageID(0, entry.getKey()))
                        .put(Key.COMMAND, Command.SUBSCRIBE);

                for (Subscription subs : entry.getValue()) {
                    // Each subscription goes through the operator's own process call with a null
                    // first argument, so the new matcher builds its state as it would for a
                    // subscribe command.
                    operator.process(null, msg.put(Key.SUBSCRIPTION, subs));
                }
            }

            // The barrier is counted down only after every subscription is in the new matcher;
            // after that the state waits for the change events.
            sendChangeReady();

            context.setState(new ForwardExitPointState(output));
        }
    }

    private void sendChangeReady() {
        String path = "/accesspoint/barrier";
        // The latch at /accesspoint/barrier is counted down with the number of new matcher
        // instances.
        int matchers = client.getChildren("/matcher/newinstances").size();
        client.countDownLatch(path, matchers);
    }

    private Map<Slice, Map<ConnectionID, Set<Subscription>>> createSubscriptionMapping(
        Selector oldSelector, Selector newSelector) {

        // Every slice of oldSelector gets an entry up front. Example: old slices A and B with all
        // subscriptions routed to A gives A holding them and B an empty map, so B still gets a
        // message.
        Map<Slice, Map<ConnectionID, Set<Subscription>>> map = new HashMap<>();
        for (Slice slice : oldSelector.getAllSlices()) {
            Map<ConnectionID, Set<Subscription>> emptyMap = new HashMap<>();
            map.put(slice, emptyMap);
        }

        for (Entry<ConnectionID, Set<Subscription>> entry : prevSubsMap.entrySet()) {
            ConnectionID connectionID = entry.getKey();
            Message template = new MessageImpl(new MessageID(0, connectionID));
            for (Subscription subscription : entry.getValue()) {
                Message msg = template.put(Key.SUBSCRIPTION, subscription);
                // The slice is chosen by the new selector from a message that carries the
                // subscription and the connection's id.
                Slice slice = newSelector.getSlice(msg);
                addToMap(map.get(slice), connectionID, subscription);
            }
        }

        return map;
    }

    private void addToMap(Map<ConnectionID, Set<Subscription>> connMap, ConnectionID connectionID,
                          Subscription subscription) {
        // The set for a connection is created on first use, and repeated subscriptions collapse in
        // the HashSet.
        Set<Subscription> subsSet = connMap.get(connectionID);
        if (subsSet == null) {
            subsSet = new HashSet<>();
            connMap.put(connectionID, subsSet);
        }
        subsSet.add(subscription);
    }

    private void sendMapToMatchers(Map<Slice, Map<ConnectionID, Set<Subscription>>> map) {
        for (Entry<Slice, Map<ConnectionID, Set<Subscription>>> entry : map.entrySet()) {
            // Every key yields exactly one ADD_MATCHER_STATE message, including keys whose map is
            // empty.
            Message message = new AdminMessage()
                                .put(Key.ADMIN_EVENT, AdminEvent.ADD_MATCHER_STATE)
                                .put(Key.MATCHER_STATE, entry.getValue());
            output.send(entry.getKey(), message);
        }
    }
}
