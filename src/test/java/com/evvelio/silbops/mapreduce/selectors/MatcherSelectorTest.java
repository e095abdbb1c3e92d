/*
 * Runs the shared selector tests against MatcherSelector and checks its three routes: broadcast
 * for notification or connection messages, a hashed slice for subscriptions, and an exception for
 * anything else. Messages are Mockito mocks, and subscriptions are FakeSub instances whose hash
 * code the test chooses, so the expected slice can be worked out in advance.
 */
package com.evvelio.silbops.mapreduce.selectors;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.SliceImpl;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.model.Subscription;

import org.junit.Before;
import org.junit.Test;

public class MatcherSelectorTest extends AbstractSelectorTest {

    @Before
    public void setUp() {
        opType = OperatorType.MATCHER;
    }

    @Override
    protected Selector newInstance(OperatorType opType, int size) {
        return new MatcherSelector(size);
    }

    @Test(expected = IllegalArgumentException.class)
    public void shouldThrowExceptionIfMessageDoesntContainNotificatioOrSubscription() {
        // An unstubbed mock answers false to every containsKey call, so no route applies and the
        // selector throws.
        selector.getSlice(mock(Message.class));
    }

    @Test
    public void shouldReturnBroadcastSliceForNotification() {
        shouldReturnBroadcastSlice(Key.NOTIFICATION);
    }

    @Test
    public void shouldReturnBroadcastSliceForConnection() {
        shouldReturnBroadcastSlice(Key.CONNECTION);
    }

    private void shouldReturnBroadcastSlice(Key key) {
        Message message = mock(Message.class);
        // Only the given key is reported as present, which is enough to reach the broadcast
        // branch.
        when(message.containsKey(key)).thenReturn(true);

        Slice broadcast = SliceImpl.getBroadcast(opType);
        Slice slice = selector.getSlice(message);

        assertThat(slice).isEqualTo(broadcast);
    }

    @Test
    public void shouldReturnSliceForSubscription() {
        int hash = 3;
        // With size 5, 3 % 5 is 3, so the subscription must land on slice 3.
        Slice expected = new SliceImpl(opType, hash % size);

        Message message = createSubscriptionMessage(hash);
        Slice slice = selector.getSlice(message);
        assertThat(slice).isEqualTo(expected);
    }

    @Test
    public void shouldNotReturnNegativeSliceID() {
        // -1 % 5 is -1, which Math.abs maps to slice 1, so the slice's text must not show -1.
        int hash = -1;

        Message message = createSubscriptionMessage(hash);
        Slice slice = selector.getSlice(message);
        assertThat(slice.toString()).doesNotContain("-1");
    }

    private Message createSubscriptionMessage(int hash) {
        Message message = mock(Message.class);
        when(message.containsKey(Key.SUBSCRIPTION)).thenReturn(true);
        when(message.get(Key.SUBSCRIPTION)).thenReturn(new FakeSub(hash, false));
        return message;
    }

    /**
     * Subscription whose hashCode returns a chosen value so the slice index can be fixed; equals
     * returns the flag given at construction.
     */
    private static class FakeSub extends Subscription {

        private int hashcode;
        private boolean isEquals;

        public FakeSub(int hashcode, boolean isEquals) {
            this.hashcode = hashcode;
            this.isEquals = isEquals;
        }

        @Override
        public boolean equals(Object obj) {
            return isEquals;
        }

        @Override
        public int hashCode() {
            return hashcode;
        }
    }
}
