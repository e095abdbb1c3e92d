/*
 * Checks that the filter waits for one admin message from each access point before passing
 * anything to the scaling context. With two access points stubbed, the first call delivers nothing
 * and the second delivers that second message.
 */
package com.evvelio.silbops.mapreduce.managers;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.scaling.ScalingContext;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

/**
 * Tests {@link AdminEventsFilter}.
 */
public class AdminEventsFilterTest {

	@Mock
	private Coordinator client;

	@Mock
	private ScalingContext context;

	/**
	 * Returned as the /accesspoint/instances child count, it sets how many filter calls make up
	 * one event.
	 */
	private int accessPoints;

	private AdminEventsFilter adminEventsFilter;

	private AdminEventsFilter newInstance(Coordinator client, ScalingContext context) {
		return new AdminEventsFilter(client, context);
	}

	private List<String> mockListSize(int size) {
		List<String> list = mock(List.class);
		when(list.size()).thenReturn(size);
		return list;
	}

	@Before
	public void setUp() {
		MockitoAnnotations.initMocks(this);

		accessPoints = 2;
		List<String> list = mockListSize(accessPoints);
		String path = "/accesspoint/instances";
		when(client.getChildren(path)).thenReturn(list);

		adminEventsFilter = newInstance(client, context);
	}

	@Test(expected = NullPointerException.class)
	public void shouldNotAcceptNullContext() {
		adminEventsFilter.setContext(null);
	}

	@Test
	public void shouldDoNothing() {
		Slice slice = mock(Slice.class);
		Message message = mock(Message.class);

		// The first call sets the counter to 2 and lowers it to 1, so the context is never
		// touched.
		adminEventsFilter.filter(slice, message);

		verifyZeroInteractions(context);
	}

	@Test
	public void shouldHandleAminMessage() {
		Slice firstSlice = mock(Slice.class);
		Message firstMessage = mock(Message.class);
		adminEventsFilter.filter(firstSlice, firstMessage);

		Slice secondSlice = mock(Slice.class);
		Message secondMessage = mock(Message.class);
		// The second call brings the counter to 0, so only the last slice and message reach the
		// context.
		adminEventsFilter.filter(secondSlice, secondMessage);

		verify(context).handleAdminMessage(secondSlice, secondMessage);
	}
}
