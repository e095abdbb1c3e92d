/*
 * Drives StreamManager with Mockito mocks for the delegate, coordinator and socket stream, feeding
 * it stubbed admin messages for the MATCHER layer and checking which socket calls follow. Scaling
 * tests stub one child per coordinator path, verify the lists passed to open() in call order, then
 * replay the same message to show that the prevEvent guard reduces repeats to plain forwarding.
 */
package com.evvelio.silbops.mapreduce.managers;

import static com.evvelio.silbops.mapreduce.message.Key.ADMIN_EVENT;
import static com.evvelio.silbops.mapreduce.message.Key.LAYER;
import static org.assertj.core.api.BDDAssertions.then;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.SliceData;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.stream.socket.SocketStream;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

public class StreamManagerTest {

	@Mock private Operator operator;
	@Mock private Coordinator client;
	@Mock private SocketStream sstream;
	@Mock private Slice slice;
	@Mock private Message message;
	private OperatorType opType;
	private StreamManager manager;
	
	private StreamManager newInstance(Operator operator, Coordinator client,
			OperatorType opType, SocketStream sstream) {

		return new StreamManager(operator, client, opType, sstream);
	}
	
	@Before
	public void setUp() {
		
		MockitoAnnotations.initMocks(this);
		opType = OperatorType.MATCHER;
		manager = newInstance(operator, client, opType, sstream);
	}
	
	/**
	 * Stubs only the three reads StreamManager makes on an admin message: isAdmin(), the
	 * ADMIN_EVENT value and the LAYER value.
	 */
	private void mockAdminMessage(Message message, AdminEvent event,
			OperatorType opType) {
		
		when(message.isAdmin()).thenReturn(true);
		when(message.get(ADMIN_EVENT, AdminEvent.class)).thenReturn(event);
		when(message.get(LAYER, OperatorType.class)).thenReturn(opType);
	}

	/**
	 * Asserts the message reached the delegate and that the socket stream was not touched at all.
	 */
	private void verifyDelegation() {

		verify(operator).process(slice, message);
		verifyZeroInteractions(sstream);
	}
	
	@Test
	public void shouldDelegateNormalMessages() {

		when(message.isAdmin()).thenReturn(false);
		manager.process(slice, message);
		verifyDelegation();
	}
	
	@Test
	public void shouldNotReactIFOperatorTypeIsDifferent() {
		
		mockAdminMessage(message, AdminEvent.SCALE_IN, OperatorType.ACCESS_POINT);
		manager.process(slice, message);
		verifyDelegation();
	}
	
	@Test
	public void shouldIgnoreOtherAdminMessageTypes() {

		// ADD_MATCHER_STATE falls to the switch default, so even a matching layer opens nothing.
		mockAdminMessage(message, AdminEvent.ADD_MATCHER_STATE,
				opType);
		manager.process(slice, message);
		verifyDelegation();
	}
	
	@Test
	public void shouldReactToScaleInMessage() {

		checkScaleIO(AdminEvent.SCALE_IN);
		checkNoOP();
	}
	
	@Test
	public void shouldReactToScaleOutMessage() {

		checkScaleIO(AdminEvent.SCALE_OUT);
		checkNoOP();
	}
	
	@Test
	public void shouldReactToScaleEndMessage() {

		// A SCALE_IN must come first, because SCALE_END is ignored unless a scale phase has
		// started.
		Message enable = mock(Message.class);
		mockAdminMessage(enable, AdminEvent.SCALE_IN, opType);
		mockAdminMessage(message, AdminEvent.SCALE_END, opType);
		
		manager.process(slice, enable);
		// The coordinator is not stubbed here, so Mockito's default empty child lists are opened;
		// only the count of two calls is checked.
		verify(sstream, times(2)).open(isA(List.class));
		manager.process(slice, message);
		verify(sstream).changeBroadcastView();
		verify(operator).process(slice, message);
		checkNoOP();
	}
	
	/**
	 * Replays the same message with a fresh slice: verifyNoMoreInteractions fails if the repeat
	 * reached the socket stream, while the delegate must still receive it.
	 */
	private void checkNoOP() {
		
		Slice slice2 = mock(Slice.class);
		manager.process(slice2, message);
		verifyNoMoreInteractions(sstream);
		verify(operator).process(slice2, message);
	}
	
	@Test
	public void shouldCloseSocketStream() {

		manager.destroy();
		verify(sstream).close();
	}

	@Test
	public void shouldInitializeStreams() {
		
		// Only "/instances" is stubbed because init() reads no other path; changeBroadcastView()
		// is not verified here.
		SliceData sliceData = mockClient("/instances");
		manager.init();
		verifyOpenStream(sliceData);
	}

	private void checkScaleIO(AdminEvent event) {
		
		mockAdminMessage(message, event, opType);
		// SCALE_IN reads the "/instances" children, then "/newinstances"; SCALE_OUT reads "/newinstances".
		SliceData[] opened = event == AdminEvent.SCALE_IN
				? new SliceData[] {mockClient("/instances"), mockClient("/newinstances")}
				: new SliceData[] {mockClient("/newinstances")};
		manager.process(slice, message);
		verifyOpenStream(opened);
		verify(operator).process(slice, message);
	}
	
	/**
	 * Makes the coordinator report a single child "Slice-000" under the layer path plus suffix and
	 * return a fresh SliceData mock for it, which the caller then expects inside an opened list.
	 */
	private SliceData mockClient(String instancePath) {
		
		String path = opType.getPath()+instancePath;
		String child = "Slice-000";
		SliceData sliceData = mock(SliceData.class);
		List<String> children = new ArrayList<>();
		
		children.add(child);
		when(client.getChildren(path)).thenReturn(children);
		when(client.getSliceData(path+"/"+child)).thenReturn(sliceData);
		return sliceData;
	}
	
	private void verifyOpenStream(SliceData... sliceData) {
		
		// A class literal cannot carry type arguments, so List.class is cast through Class<?> to
		// fit the captor's generic type.
		Class<List<SliceData>> clazz = (Class<List<SliceData>>) (Class<?>) List.class;
		ArgumentCaptor<List<SliceData>> captor = ArgumentCaptor.forClass(clazz);
		// Checks the exact number of open() calls, then matches the i-th captured list against the
		// i-th expected SliceData, so the order of opens matters.
		verify(sstream, times(sliceData.length)).open(captor.capture());
		for(int i = 0; i < sliceData.length; i++) {
			then(captor.getAllValues().get(i)).contains(sliceData[i]);
		}
	}
	
	/**
	 * Each constructor argument goes through requireNonNull, so a null in any position throws
	 * NullPointerException.
	 */
	@Test(expected = NullPointerException.class)
	public void shouldNotAcceptNullOperator() {
		newInstance(null, client, opType, sstream);
	}
	
	@Test(expected = NullPointerException.class)
	public void shouldNotAcceptNullCoordinator() {
		newInstance(operator, null, opType, sstream);
	}
	
	@Test(expected = NullPointerException.class)
	public void shouldNotAcceptNullOperatorType() {
		newInstance(operator, client, null, sstream);
	}
	
	@Test(expected = NullPointerException.class)
	public void shouldNotAcceptNullSocketStream() {
		newInstance(operator, client, opType, null);
	}
}
