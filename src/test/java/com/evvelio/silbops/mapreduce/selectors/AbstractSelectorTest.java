/*
 * Shared tests for selectors with a five-slice stage, covering size validation, the broadcast
 * slice, newSlice and getAllSlices. abstractSetup builds the selector through newInstance, which
 * subclasses override to supply a concrete selector. JUnit runs this @Before ahead of any subclass
 * @Before, so a subclass sets opType only after the selector exists, and its newInstance ignores
 * the opType argument.
 */
package com.evvelio.silbops.mapreduce.selectors;

import static org.assertj.core.api.Assertions.assertThat;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.SliceImpl;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.OperatorType;

import java.util.List;

import org.assertj.core.api.Condition;
import org.junit.Before;
import org.junit.Test;

public class AbstractSelectorTest {

    protected Selector selector;
    protected int size;
    protected OperatorType opType;

    @Before
    public void abstractSetup() {
        opType = OperatorType.ACCESS_POINT;
        size = 5;
        selector = newInstance(opType, size);
    }

    protected Selector newInstance(OperatorType opType, int size) {
        // An anonymous subclass with a stub getSlice is enough, because only the inherited
        // behaviour is tested here.
        return new AbstractSelector(opType, size) {

            private static final long serialVersionUID = 1L;

            @Override
            public Slice getSlice(Message message) {
                return null;
            }
        };
    }

    /**
     * Relies on a slice's text containing its operator type's name, and checks against whichever
     * opType is current.
     */
    protected boolean hasExitPointOperator(Slice slice) {
        return slice.toString().contains(opType.toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void shouldntAcceptZeroMatchers() {
        newInstance(opType, 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void shouldntAcceptNegativeMatchers() {
        newInstance(opType, -3);
    }

    @Test
    public void shouldReturnBroadcastInstance() {
        Slice reference = SliceImpl.getBroadcast(opType);
        assertThat(selector.getBroadcastSlice()).isEqualTo(reference);
    }

    @Test
    public void shouldReturnLayerSize() {
        assertThat(selector.getSize()).isEqualTo(size);
    }

    @Test
    public void shouldReturnProperSlice() {
        Slice slice = ((AbstractSelector) selector).newSlice(size);
        assertThat(slice).isEqualTo(new SliceImpl(opType, size));
    }

    @Test
    public void shouldReturnAllSlices() {
        List<Slice> list = selector.getAllSlices();

        // Each listed slice must be distinct, must carry the stage's operator type and must differ
        // from the broadcast slice.
        assertThat(list).doesNotContain(selector.getBroadcastSlice()).doesNotHaveDuplicates().are(
                new Condition<Slice>() {
                    @Override
                    public boolean matches(Slice slice) {
                        return hasExitPointOperator(slice);
                    }
                });
    }

}
