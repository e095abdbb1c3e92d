/*
 * Shared helpers for node boot tests. They stub a mocked Coordinator so a node's provision wait
 * returns at once and its slice data points at the inherited test address and port, and they stub
 * the next operator's "/instances" listing so it resolves to the inherited test server. Messages
 * are sent through a SocketStream acting as slice 0 of the previous stage. Delivery is checked by
 * capturing the slice and message given to nextOperator, and the "Done" state write is verified.
 */
package com.evvelio.silbops.mapreduce.node;

import static org.assertj.core.api.BDDAssertions.then;
import static org.mockito.BDDMockito.given;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.SliceData;
import com.evvelio.silbops.mapreduce.SliceImpl;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.message.Command;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.message.MessageID;
import com.evvelio.silbops.mapreduce.message.MessageImpl;
import com.evvelio.silbops.mapreduce.stream.socket.OutputFactory;
import com.evvelio.silbops.mapreduce.stream.socket.SocketStream;
import com.evvelio.silbops.model.Notification;
import com.evvelio.silbops.model.Subscription;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;
import org.junit.Before;
import org.mockito.ArgumentCaptor;

public abstract class AbstractBootTest extends NodeServer {
	
	protected Node abstractNode;
	
	protected int sliceID = 0;

	protected Coordinator coordinator;

	@Before
	public void abstractSetUp() {
		coordinator = mock(Coordinator.class);
	}

	public Message createNotification() {
		return createMessage().put(Key.NOTIFICATION, new Notification());
	}

	public Message createSubscription() {
		return createMessage()
				.put(Key.COMMAND, Command.SUBSCRIBE)
				.put(Key.SUBSCRIPTION, new Subscription());
	}

	public Message createMessage() {
		// Every helper message gets the same ID, connection (33, 5) with sequence 0, so equality
		// between sent and received messages depends only on the map contents.
		ConnectionID connID = new ConnectionID(33L, 5);
		MessageID msgID = new MessageID(0, connID);
		return new MessageImpl(msgID);
	}

	/**
	 * Opens a stream from prev slice 0 toward local's broadcast slice with a single destination at
	 * the inherited address and port, sends one message to the given slice, then closes the
	 * stream.
	 */
	public void sendMessage(Slice slice, Message msg) {
		List<SliceData> sliceNodes = new ArrayList<>();
		sliceNodes.add(new SliceData(slice, local, address, port));
		Slice prevSlice = new SliceImpl(prev, 0);
		Slice broadcastSlice = SliceImpl.getBroadcast(local);
		SocketStream ss = new SocketStream(prevSlice, broadcastSlice, new OutputFactory());
		ss.open(sliceNodes);
		ss.send(slice, msg);
		ss.close();
	}

	public void verifyRecvMsg(int sliceID, Message message) {
		ArgumentCaptor<Slice> sliceCaptor = ArgumentCaptor.forClass(Slice.class);
		ArgumentCaptor<Message> msgCaptor = ArgumentCaptor.forClass(Message.class);
		// verify without a times argument requires exactly one process call, so a duplicate or
		// missing delivery fails the test.
		verify(nextOperator).process(sliceCaptor.capture(), msgCaptor.capture());
		Slice expected = new SliceImpl(local, sliceID);
		then(sliceCaptor.getValue()).isEqualTo(expected);
		then(msgCaptor.getValue()).isEqualTo(message);
	}
	
	/**
	 * The node is closed before the check, so verification runs after the node's input, queuer and
	 * stream manager have been destroyed.
	 */
	public void shouldReceiveMessage(Message sent, Message expected) {
		Slice nextSlice = new SliceImpl(local, sliceID);
		sendMessage(nextSlice, sent);
		abstractNode.close();
		verifyRecvMsg(sliceID, expected);
	}
	
	/**
	 * Builds the slice path by prefixing "00", which matches the node's %03d format only for
	 * single-digit slice IDs. For example, 0 gives "slice-000" on both sides, while 12 would give
	 * "slice-0012" here but "slice-012" in the node.
	 */
	public void mockProvisionPathAndSliceData() {
		String slicePath = new StringBuilder()
				.append(local.getPath())
				.append("/provision")
				.append("/slice-")
				.append("00")
				.append(sliceID)
				.toString();
		Stat stat = mock(Stat.class);
		SliceData sliceData = mock(SliceData.class);
		given(coordinator.getSliceData(slicePath)).willReturn(sliceData);
		// A non-null Stat makes the node's path wait release at once, so boot does not block.
		given(coordinator.watchPath(eq(slicePath), isA(Watcher.class))).willReturn(stat);
		Slice slice = new SliceImpl(local, sliceID);
		given(sliceData.getSlice()).willReturn(slice);
		given(sliceData.getHost()).willReturn(address);
		given(sliceData.getPort()).willReturn(port);
	}
	
	/**
	 * One child, "next-slice-00" followed by the slice ID, is listed under "<next
	 * path>/instances". Its SliceData points at the inherited address and at jspServer's port.
	 */
	public void mockNextOperatorSlice() {
		String nextPath = new StringBuilder()
				.append(next.getPath())
				.append("/instances")
				.toString();
		String child = new StringBuilder()
				.append("next-slice-00")
				.append(sliceID)
				.toString();
		List<String> children = new ArrayList<>();
		children.add(child);
		Slice nextSlice = new SliceImpl(next, sliceID);
		SliceData nextSliceData = mock(SliceData.class);
		given(nextSliceData.getSlice()).willReturn(nextSlice);
		given(nextSliceData.getHost()).willReturn(address);
		given(nextSliceData.getPort()).willReturn(jspServer.getPort());
		given(coordinator.getChildren(nextPath)).willReturn(children);
		given(coordinator.getSliceData(new StringBuilder()
				.append(nextPath)
				.append("/")
				.append(child)
				.toString()))
				.willReturn(nextSliceData);
	}
	
	/**
	 * Rebuilds the same "<local path>/provision/slice-NNN/state" path and UTF-8 "Done" bytes that
	 * the node writes, and checks that createPath received them.
	 */
	public void verifyDoneMessage() {
		String pathReady = new StringBuilder()
				.append(local.getPath())
				.append("/provision")
				.append("/slice-").append(String.format("%03d", sliceID))
				.append("/state")
				.toString();
		byte[] done = "Done".getBytes(StandardCharsets.UTF_8);
		verify(coordinator).createPath(eq(pathReady), eq(done));
	}

}
