/*
 * Checks that a Loopback hands each written message straight to its operator along with its slice,
 * rejects null arguments at construction, and stops working after close. The slice and the
 * operator are Mockito mocks, created by initMocks before each test builds the instance.
 */
package com.evvelio.silbops.mapreduce.stream;

import static org.assertj.core.api.BDDAssertions.then;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.Operator;

import java.io.IOException;
import java.io.Serializable;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

public class LoopbackTest {

    @Mock private Slice slice;
    @Mock private Operator operator;

    private Loopback loopback;

    private Loopback newInstance(Slice slice, Operator operator) {
        return new Loopback(slice, operator);
    }

    @Before
    public void setUp() {
        // The mocks must exist before the constructor runs, or its null checks would throw.
        MockitoAnnotations.initMocks(this);
        loopback = newInstance(slice, operator);
    }

    @Test
    public void shouldReturnSlice() {
        then(loopback.getSlice()).isEqualTo(slice);
    }

    @Test
    public void shouldWriteToProcess() throws IOException {
        Message message = mock(Message.class);
        loopback.write(message);

        verify(operator).process(slice, message);
    }

    @Test(expected = ClassCastException.class)
    public void shouldAcceptOnlyMessageType() throws IOException {
        // A Serializable that is not a Message fails the cast inside write.
        Serializable message = mock(Serializable.class);
        loopback.write(message);
    }

    @Test(expected = NullPointerException.class)
    public void shouldNotAcceptNullSlice() {
        newInstance(null, operator);
    }

    @Test(expected = NullPointerException.class)
    public void shouldNotAcceptNullOperator() {
        newInstance(slice, null);
    }

    @Test(expected = NullPointerException.class)
    public void shouldCloseLoopback() throws IOException {
        loopback.close();

        // Closing must not touch the slice or the operator; the later write then fails because
        // close cleared the operator.
        verifyZeroInteractions(slice, operator);

        loopback.write(mock(Message.class));
    }

}
