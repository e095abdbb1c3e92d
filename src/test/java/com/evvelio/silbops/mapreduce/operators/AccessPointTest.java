/*
 * Checks that AccessPoint rejects null collaborators and forwards a message unchanged to the slice
 * its selector returns.
 */
package com.evvelio.silbops.mapreduce.operators;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.selectors.Selector;
import com.evvelio.silbops.mapreduce.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

public class AccessPointTest {
	@Mock
	private Selector selector;
	@Mock
	private Stream stream;

	private Operator accessPoint;
	
	@Before
	public void setUp() {
		// Must run before newInstance so the @Mock fields are filled; otherwise nulls would reach
		// the constructor and it would throw.
		MockitoAnnotations.initMocks(this);
		accessPoint = newInstance(selector, stream);
	}
	
	private Operator newInstance(Selector selector, Stream stream) {
		return new AccessPoint(selector, stream);
	}
	
	@Test(expected=NullPointerException.class)
	public void shouldntAcceptNullSelector() {
		newInstance(null, stream);
	}
	
	@Test(expected=NullPointerException.class)
	public void shouldntAcceptNullSteam() {
		newInstance(selector, null);
	}

	@Test
	public void shouldPassMessageToStreamWithSelectorSlice() {
		Slice selectorSlice = Mockito.mock(Slice.class);
		Message message = Mockito.mock(Message.class);
		Mockito.when(selector.getSlice(message)).thenReturn(selectorSlice);
		// prev is null, showing AccessPoint does not use it.
		accessPoint.process(null, message);
		
		// Verifies the exact slice and message objects, so the selector's answer must be passed
		// through untouched.
		Mockito.verify(stream).send(selectorSlice, message);
	}
}
