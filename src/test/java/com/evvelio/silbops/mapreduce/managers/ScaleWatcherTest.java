/*
 * Checks ScaleWatcher against a mocked coordinator. Each case stubs the event type, the /scaling
 * data holding an AdminEvent name, and the /scaling children. It then expects the watch to be set
 * again and the operator to get an AdminMessage carrying that event and the layer. Event types
 * other than a created or changed node must reach no operator.
 */
package com.evvelio.silbops.mapreduce.managers;

import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.AdminMessage;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.mapreduce.operators.OperatorType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.assertj.core.api.BDDAssertions;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

public class ScaleWatcherTest {
	@Mock
	private Coordinator client;
	@Mock
	private Slice slice;
	@Mock
	private Operator operator;
	@Mock
	private WatchedEvent event;
	private ScaleWatcher watcher;

	@Before
	public void setUp() {
		MockitoAnnotations.initMocks(this);
		watcher = newInstance(client, slice, operator);
	}

	private ScaleWatcher newInstance(Coordinator client, Slice slice, Operator operator) {
		return new ScaleWatcher(client, slice, operator);
	}
	
	/**
	 * The data bytes are the enum's name in UTF-8, which the watcher decodes and passes to
	 * AdminEvent.valueOf.
	 */
	private void checkAdminMessage(AdminEvent adminType, Watcher.Event.EventType eventType) {
		byte[] adminBytes = adminType.toString().getBytes(StandardCharsets.UTF_8);
		OperatorType opType = OperatorType.EXIT_POINT;
		List<String> children = new ArrayList<>();
		// The scaling barrier may stand before the layer's child; the watcher skips it.
		children.add(Paths.BARRIER.substring(1));
		// Children are listed without a leading slash; the watcher prepends one, drops "/barrier"
		// and maps the first remaining child to its layer.
		children.add(opType.getPath().substring(1));
		
		when(event.getType()).thenReturn(eventType);
		when(client.getData(Paths.SCALING)).thenReturn(adminBytes);
		when(client.getChildren(Paths.SCALING)).thenReturn(children);
		watcher.process(event);
		
		// ZooKeeper watches fire once, so the watcher re-arms /scaling on every event before
		// handling it.
		verify(client).watchPath(Paths.SCALING, watcher);
		
		// The message is a real AdminMessage built by the watcher, so its values can be read back.
		ArgumentCaptor<AdminMessage> captor = ArgumentCaptor.forClass(AdminMessage.class);
		verify(operator).process(eq(slice), captor.capture());
		
		AdminMessage message = captor.getValue();
		BDDAssertions.then(message).isNotNull();
		BDDAssertions.then(message.get(Key.ADMIN_EVENT, AdminEvent.class)).isEqualTo(adminType);
		BDDAssertions.then(message.get(Key.LAYER, OperatorType.class)).isEqualTo(opType);
	}
	
	@Test
	public void shouldSendScaleIn(){
		checkAdminMessage(AdminEvent.SCALE_IN, EventType.NodeCreated);
	}
	
	@Test
	public void shouldSendScaleOut(){
		checkAdminMessage(AdminEvent.SCALE_OUT, EventType.NodeCreated);
	}
	
	@Test
	public void shouldSendScaleEnd(){
		// A data change on the node triggers the same message as a creation.
		checkAdminMessage(AdminEvent.SCALE_END, EventType.NodeDataChanged);
	}
	
	@Test
	public void shouldIgnoreOtherEventTypes(){
		when(event.getType()).thenReturn(EventType.None);
		watcher.process(event);
		verifyZeroInteractions(operator);
		// The watch is re-armed even when the event type is ignored.
		verify(client).watchPath(Paths.SCALING, watcher);
	}
	
	/**
	 * Only the coordinator and operator are checked; the constructor accepts a null slice.
	 */
	@Test(expected = NullPointerException.class)
	public void shouldNotAcceptNullCoordinator(){
		newInstance(null, slice, operator);
	}
	
	@Test(expected = NullPointerException.class)
	public void shouldNotAcceptNullOperator(){
		newInstance(client, slice, null);
	}
}
