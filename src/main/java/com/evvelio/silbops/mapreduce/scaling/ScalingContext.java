package com.evvelio.silbops.mapreduce.scaling;

import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.Matcher;
import com.evvelio.silbops.model.Subscription;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One scaling round of a matcher: the current state, the slice that sent the message being
 * handled, the new matcher and the subscription state gathered from the other matchers. It is
 * ready when the matcher is set and every expected slice has sent its state.
 */
public class ScalingContext {

    private ScalingState state;
    private final Runnable onReset;
    private Slice slice;
    private Matcher matcher;
    private Set<Slice> expectedSlices;
    private final Set<Slice> stateSenders = new HashSet<>();
    private final Map<ConnectionID, Set<Subscription>> subscriptionMap = new HashMap<>();

    public ScalingContext(ScalingState state, Runnable onReset) {
        this.onReset = Objects.requireNonNull(onReset);
        setState(Objects.requireNonNull(state));
    }

    public void setState(ScalingState state) {
        this.state = state;
        state.init(this);
    }

    /**
     * Records the sender, then hands the message and its ADMIN_EVENT to the current state.
     */
    public void handleAdminMessage(Slice slice, Message message) {
        this.slice = Objects.requireNonNull(slice);
        state.handleMessage(this, message, message.get(Key.ADMIN_EVENT, AdminEvent.class));
    }

    public Slice getSlice() {
        return slice;
    }

    public void reset() {
        onReset.run();
    }

    public Matcher getMatcher() {
        return matcher;
    }

    public void setMatcher(Matcher matcher) {
        this.matcher = matcher;
    }

    public void setExpectedSlices(List<Slice> slices) {
        this.expectedSlices = new HashSet<>(slices);
    }

    /**
     * Adds the state the current slice sent to the gathered subscriptions.
     */
    public void mergeMap(Map<ConnectionID, Set<Subscription>> map) {
        stateSenders.add(slice);
        map.forEach((id, subscriptions) ->
                subscriptionMap.computeIfAbsent(id, k -> new HashSet<>()).addAll(subscriptions));
    }

    public Map<ConnectionID, Set<Subscription>> getSubscriptionMap() {
        return subscriptionMap;
    }

    public boolean isReady() {
        return matcher != null && expectedSlices != null && stateSenders.equals(expectedSlices);
    }
}
