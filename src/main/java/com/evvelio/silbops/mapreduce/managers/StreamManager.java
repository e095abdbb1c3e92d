/*
 * Wraps another operator and, when an admin message names this manager's own layer, reopens socket
 * streams to the slice instances listed by the coordinator before forwarding the message; every
 * message reaches the delegate afterwards. The prevEvent field gates the phases: SCALE_IN or
 * SCALE_OUT is acted on only after a SCALE_END, and SCALE_END only after one of them, so repeats
 * are ignored. init() opens the first streams and sets the broadcast view; destroy() closes them.
 */
package com.evvelio.silbops.mapreduce.managers;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.SliceData;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.stream.socket.SocketStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class StreamManager implements Operator {

	private Operator delegate;
	private Coordinator client;
	private OperatorType opType;
	private SocketStream sockets;
	private AdminEvent prevEvent;
	
	public StreamManager(Operator delegate, Coordinator client, OperatorType opType, SocketStream sockets) {
		
		this.delegate = Objects.requireNonNull(delegate);
		this.client = Objects.requireNonNull(client);
		this.opType = Objects.requireNonNull(opType);
		this.sockets = Objects.requireNonNull(sockets);
		this.prevEvent = AdminEvent.SCALE_END;
	}

	@Override
	public void process(Slice slice, Message message) {

		if(message.isAdmin()) {
			
			AdminEvent event = message.get(Key.ADMIN_EVENT, AdminEvent.class);
			OperatorType scalingLayer = message.get(Key.LAYER, OperatorType.class);
			
			// Admin messages for another layer, or with no layer at all, skip this block and are
			// only forwarded.
			if(opType.equals(scalingLayer)) {
				
				switch(event) {
				case SCALE_IN:
					if(prevEvent == AdminEvent.SCALE_END) {
						prevEvent = event;
						// The old instances first, for the state exchange, then the new list, so
						// the next changeBroadcastView() leaves out the removed instances.
						openStreams("/instances");
						openStreams("/newinstances");
					}
					break;
				case SCALE_OUT:
					if(prevEvent == AdminEvent.SCALE_END) {
						prevEvent = event;
						openStreams("/newinstances");
					}
					break;
				case SCALE_END:
					// A SCALE_END with no scale phase open is dropped, so changeBroadcastView()
					// runs once per phase.
					if(prevEvent != AdminEvent.SCALE_END) {
						prevEvent = event;
						doScaleEnd();
					}
					break;
				default:
					break;
				}
			}
		}
		delegate.process(slice, message);
	}
	
	protected void doScaleEnd() {
		sockets.changeBroadcastView();
	}
	
	public void init() {
		openStreams("/instances");
		sockets.changeBroadcastView();
	}
	
	public void destroy() {
		sockets.close();
	}
	
	/**
	 * Lists the children under the layer's path plus the suffix, reads each child's slice data and
	 * passes them all to open() in one call; no children means an empty list is opened.
	 */
	private void openStreams(String instancePath) {
		
		String path = opType.getPath()+instancePath;
		List<String> children = client.getChildren(path);
		List<SliceData> sliceNodes = new ArrayList<>();
		for(String child : children) {
			sliceNodes.add(client.getSliceData(path+"/"+child));
		}
		sockets.open(sliceNodes);
	}
}
