/*
 * Runs the shared selector tests against ExitPointSelector and adds checks on routing by sequence
 * number, using mocked messages whose MessageID returns preset sequence numbers.
 */
package com.evvelio.silbops.mapreduce.selectors;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.message.MessageID;
import com.evvelio.silbops.mapreduce.operators.OperatorType;

import org.junit.Before;
import org.junit.Test;

public class ExitPointSelectorTest extends AbstractSelectorTest {

    @Before
    public void setUp() {
        // Runs after the base setup, so the shared assertions compare slices against EXIT_POINT
        // instead of ACCESS_POINT.
        opType = OperatorType.EXIT_POINT;
    }

    @Override
    protected Selector newInstance(OperatorType opType, int size) {
        return new ExitPointSelector(size);
    }

    @Test
    public void shouldReturnTwoDifferentSlice() {
        MessageID messageID = mock(MessageID.class);
        Message message = mock(Message.class);

        when(message.getMessageID()).thenReturn(messageID);
        // Consecutive calls get 0 and then 1, which with five slices select slice 0 and then slice
        // 1.
        when(messageID.getSequenceNumber()).thenReturn(0L, 1L);

        Slice slice1 = selector.getSlice(message);
        Slice slice2 = selector.getSlice(message);

        checkOperatorType(slice1);
        checkOperatorType(slice2);
        assertThat(slice1).isNotEqualTo(slice2);
    }

    @Test
    public void shouldEnsureSliceIDIsPositive() {
        MessageID messageID = mock(MessageID.class);
        Message message = mock(Message.class);

        when(message.getMessageID()).thenReturn(messageID);
        // With five slices, -1 % 5 is -1, and Math.abs turns it into slice 1.
        when(messageID.getSequenceNumber()).thenReturn(-1L);

        Slice slice = selector.getSlice(message);

        assertThat(slice.toString()).doesNotContain("-1");
    }

    private void checkOperatorType(Slice slice) {
        assertThat(slice).isNotNull();
        assertThat(hasExitPointOperator(slice)).isTrue();
    }
}
