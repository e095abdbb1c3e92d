/*
 * Entry state for matcher scaling that chooses a path from the event and the message's layer.
 * Matcher-layer scale events and ADD_MATCHER_STATE start a new StartMatcherScaling and pass the
 * current message into it. Exit-point scale events record the current matcher in the context and
 * switch to ExitPointScaling, which wraps the same shared operator reference. SCALE_END is
 * ignored, and any other event leads to ErrorState.
 */
package com.evvelio.silbops.mapreduce.scaling.matcher;

import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.Matcher;
import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.scaling.AbstractState;
import com.evvelio.silbops.mapreduce.scaling.ErrorState;
import com.evvelio.silbops.mapreduce.scaling.ScalingContext;
import com.evvelio.silbops.mapreduce.scaling.ScalingState;
import com.evvelio.silbops.mapreduce.selectors.Selector;
import com.evvelio.silbops.mapreduce.stream.Stream;
import com.evvelio.silbops.model.Subscription;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * State definition that is used as an initial and transient state for matchers.
 */
public class InitialState extends AbstractState {

    private Coordinator client;
    private Selector selector;
    private Stream output;
    private AtomicReference<Operator> matcher;
    /**
     * Subscriptions per connection held by this matcher, passed on to StartMatcherScaling to be
     * redistributed.
     */
    private Map<ConnectionID, Set<Subscription>> subscriptionMap;

    public InitialState(Selector selector, Stream output, Coordinator client, AtomicReference<Operator> matcher,
                        Map<ConnectionID, Set<Subscription>> subscriptionMap) {
        this.selector = Objects.requireNonNull(selector);
        this.output = Objects.requireNonNull(output);
        this.client = Objects.requireNonNull(client);
        this.matcher = Objects.requireNonNull(matcher);
        this.subscriptionMap = Objects.requireNonNull(subscriptionMap);
    }

    @Override
    public void handleMessage(ScalingContext context, Message message, AdminEvent event) {
        OperatorType opType = message.get(Key.LAYER, OperatorType.class);
        switch (event) {
            case SCALE_IN:
            case SCALE_OUT:
                // A scale event whose layer is neither matcher nor exit point falls through both
                // checks and leaves the state unchanged.
                if (opType == OperatorType.MATCHER) {
                    scaleMatcher(context, message, event);
                } else if (opType == OperatorType.EXIT_POINT) {
                    // scaling at exit point
                    context.setMatcher((Matcher) matcher.get());
                    context.setState(new ExitPointScaling(client, matcher));
                }
                break;
            case SCALE_END:
                break;
            case ADD_MATCHER_STATE:
                // State from other matchers can arrive while this matcher is still in the initial
                // state, so it also starts the scaling state.
                scaleMatcher(context, message, event);
                break;
            default:
                context.setState(new ErrorState(this, message));
        }
    }

    private void scaleMatcher(ScalingContext context, Message message, AdminEvent event) {
        ScalingState state = new StartMatcherScaling(client, selector, output, subscriptionMap);
        context.setState(state);
        // The triggering message is handed straight to the new state, so its event is not lost.
        state.handleMessage(context, message, event);
    }
}
