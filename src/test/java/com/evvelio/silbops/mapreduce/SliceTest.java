/*
 * Checks the contract of SliceImpl built from an operator type and a slice ID. A slice is
 * serializable, its toString names both fields, it rejects a null type and a negative ID, a
 * broadcast slice exists per type, and equality and hash codes depend on both fields. Each test
 * starts from a fresh ACCESS_POINT slice with ID 0.
 */
package com.evvelio.silbops.mapreduce;

import com.evvelio.silbops.mapreduce.operators.OperatorType;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.assertj.core.api.Assertions;
import org.junit.Before;
import org.junit.Test;

public class SliceTest {

    private int sliceID;
    private Slice slice;
    private OperatorType type;

    @Before
    public void setUp() {
        type = OperatorType.ACCESS_POINT;
        sliceID = 0;
        slice = newInstance(type, sliceID);
    }

    /**
     * Single factory, so every test builds slices the same way.
     */
    private Slice newInstance(OperatorType type, int sliceID) {
        return new SliceImpl(type, sliceID);
    }

    @Test
    public void shouldCreateASerializableInstance() {
        Assertions.assertThat(slice).isInstanceOf(Serializable.class);
    }

    @Test
    public void shouldOverrideToString() {
        // With the fixture this requires "OperatorType=" followed by the type's string form, plus
        // "SliceID=0".
        Assertions.assertThat(slice.toString()).contains(new StringBuilder("OperatorType=").append(type).toString()).contains(new StringBuilder("SliceID=").append(sliceID).toString());
    }

    @Test(expected = NullPointerException.class)
    public void shouldntAcceptNullOperatorType() {
        newInstance(null, sliceID);
    }

    @Test(expected = IllegalArgumentException.class)
    public void shouldntAcceptNegativeSliceID() {
        // Any negative ID must fail; the fixture shows that 0 is accepted.
        newInstance(type, -5);
    }

    @Test
    public void shouldReturnBroadcastInstance() {
        Assertions.assertThat(SliceImpl.getBroadcast(type)).isNotNull();
    }

    @Test
    public void shouldBeEqualToItself() {
        Assertions.assertThat(slice).isEqualTo(slice);
    }

    @Test
    public void shouldBeEqualToACopy() {
        Slice copy = newInstance(type, sliceID);
        Assertions.assertThat(slice).isEqualTo(copy);
        Assertions.assertThat(slice.hashCode()).isEqualTo(copy.hashCode());
    }

    @Test
    public void shouldntBeEqualToOtherObject() {
        // Calls equals directly, so the comparison against an unrelated class is what gets tested.
        Assertions.assertThat(slice.equals(new Object())).isFalse();
    }

    @Test
    public void shouldChangeHashcodeForDifferentObjects() {
        // Four slices cover each pairing of type (same or CONNECTION_POINT) and ID (0 or 1). The
        // set keeps only distinct hashes, so size 4 means no two of them collide.
        Slice otherID = newInstance(type, sliceID + 1);
        Slice otherOp = newInstance(OperatorType.CONNECTION_POINT, sliceID);
        Slice otherOpID = newInstance(OperatorType.CONNECTION_POINT, sliceID + 1);
        Set<Integer> hashes = new HashSet<>();
        hashes.add(slice.hashCode());
        hashes.add(otherID.hashCode());
        hashes.add(otherOp.hashCode());
        hashes.add(otherOpID.hashCode());
        Assertions.assertThat(hashes).hasSize(4);
    }

    @Test
    public void shouldntBeEqualToAnotherOperatorType() {
        // All types except ACCESS_POINT; the iterator yields the first of them in declaration
        // order.
        EnumSet<OperatorType> others = EnumSet.complementOf(EnumSet.of(type));
        Slice other = newInstance(others.iterator().next(), sliceID);
        Assertions.assertThat(slice).isNotEqualTo(other);
     }

    @Test
    public void shouldntBeEqualToAnotherSliceID() {
        Slice other = newInstance(type, sliceID + 1);
        Assertions.assertThat(slice).isNotEqualTo(other);
     }
}
