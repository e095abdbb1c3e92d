/*
 * Unit tests for ScalingContext built with a mocked ScalingState and Runnable. They check that
 * construction calls init, and that an admin message reaches the state with the event read from
 * the message while the slice is recorded. They also check that reset runs the Runnable, that
 * merged subscription maps are unioned per connection, and under which inputs isReady becomes
 * true. Constructor arguments and the slice are checked for null.
 */
package com.evvelio.silbops.mapreduce.scaling;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.Matcher;
import com.evvelio.silbops.model.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.assertj.core.api.BDDAssertions;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

public class ScalingContextTest {

    @Mock
    private ScalingState scalingState;

    @Mock
    private Runnable runnable;

    private ScalingContext context;

    @Before
    public void setUp() {
        MockitoAnnotations.initMocks(this);
        // Each test gets a fresh context, so the init check sees exactly the one call made during
        // construction.
        context = newInstance(scalingState, runnable);
    }

    private ScalingContext newInstance(ScalingState state, Runnable runnable) {
        return new ScalingContext(state, runnable);
    }

    @Test
    public void shouldCallInitWhenSetState() {
        verify(scalingState).init(context);
    }

    @Test
    public void shouldDelegateMessageToScalingState() {
        AdminEvent event = AdminEvent.SCALE_IN;
        Slice slice = mock(Slice.class);
        Message message = mock(Message.class);

        // The context reads the event under Key.ADMIN_EVENT; stubbing SCALE_IN lets the verify
        // below match that exact event.
        when(message.get(Key.ADMIN_EVENT, AdminEvent.class)).thenReturn(event);
        context.handleAdminMessage(slice, message);

        verify(scalingState).handleMessage(context, message, event);
        BDDAssertions.then(context.getSlice()).isEqualTo(slice);
    }

    @Test(expected = NullPointerException.class)
    public void shouldNotAcceptNullSlice() {
        context.handleAdminMessage(null, mock(Message.class));
    }

    @Test
    public void shouldCallRunnableWhenResetting() {
        context.reset();
        verify(runnable).run();
    }

    @Test
    public void shouldMergeSubsctiptionMap() {
        ConnectionID connID = mock(ConnectionID.class);
        Map<ConnectionID, Set<Subscription>> diffMap1 = createMapFor(connID);
        // Both maps use the same connection but different mock subscriptions, so the expected
        // result is one entry with two subscriptions; a merge that replaced instead of unioning
        // would fail.
        Map<ConnectionID, Set<Subscription>> diffMap2 = createMapFor(connID);

        Set<Subscription> merged = new HashSet<>();
        merged.addAll(diffMap1.get(connID));
        merged.addAll(diffMap2.get(connID));

        Map<ConnectionID, Set<Subscription>> refMap = new HashMap<>();
        refMap.put(connID, merged);

        context.mergeMap(diffMap1);
        context.mergeMap(diffMap2);

        BDDAssertions.then(context.getSubscriptionMap()).isEqualTo(refMap);
    }

    private Map<ConnectionID, Set<Subscription>> createMapFor(ConnectionID connectionID) {
        Set<Subscription> subSet = new HashSet<>();
        subSet.add(mock(Subscription.class));

        Map<ConnectionID, Set<Subscription>> diffmap = new HashMap<>();
        diffmap.put(connectionID, subSet);

        return diffmap;
    }

    @Test
    public void shouldNotBeReadyIfNothingIsSet() {
        BDDAssertions.then(context.isReady()).isFalse();
    }

    @Test
    public void shouldNotBeReadyWithSettingMatcher() {
        context.setMatcher(mock(Matcher.class));
        BDDAssertions.then(context.isReady()).isFalse();
    }

    @Test
    public void shouldNotBeReadyWithPartialSlices() {
        // An empty expected-slice list with one admin message received still leaves the context
        // not ready.
        addSlicesToContext(mock(Slice.class), new ArrayList<Slice>());
        BDDAssertions.then(context.isReady()).isFalse();
    }

    @Test
    public void shouldBeReadyWhenMatcherAndAllStateMessagesHaveBeenAdded() {
        Slice slice = mock(Slice.class);

        List<Slice> slices = new ArrayList<>();
        slices.add(slice);
        // The same mock slice is listed twice as expected and reported once, and the context still
        // counts as ready.
        slices.add(slice);

        addSlicesToContext(slice, slices);

        BDDAssertions.then(context.isReady()).isTrue();
    }

    /**
     * Sets up each input that readiness depends on: a matcher, the expected slices, one admin
     * message for the slice, and one merged map.
     */
    private void addSlicesToContext(Slice slice, List<Slice> slices) {
        context.setMatcher(mock(Matcher.class));
        context.setExpectedSlices(slices);
        context.handleAdminMessage(slice, mock(Message.class));
        context.mergeMap(createMapFor(mock(ConnectionID.class)));
    }

    @Test
    public void shouldSetAndRetryMatcher() {
        Matcher matcher = mock(Matcher.class);
        context.setMatcher(matcher);
        BDDAssertions.then(context.getMatcher()).isEqualTo(matcher);
    }

    @Test(expected = NullPointerException.class)
    public void shouldNotAcceptNullScalingState() {
        // A null state must be rejected at construction, before init could be called on it.
        newInstance(null, runnable);
    }

    @Test(expected = NullPointerException.class)
    public void shouldNotAcceptNullRunnable() {
        newInstance(scalingState, null);
    }
}
