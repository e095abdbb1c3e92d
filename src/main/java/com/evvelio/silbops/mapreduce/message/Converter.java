/*
 * Turns a publish, subscribe or unsubscribe message from the client protocol into a map/reduce
 * message keyed by Key, stamped with the next ID from the sequence for the given connection.
 */
package com.evvelio.silbops.mapreduce.message;

import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.msg.PublishMsg;
import com.evvelio.silbops.msg.SubscribeMsg;
import com.evvelio.silbops.msg.UnsubscribeMsg;

import java.util.Objects;

public class Converter {

	private MessageIDSeq sequence;
	
	public Converter(MessageIDSeq sequence) {
		
		this.sequence = Objects.requireNonNull(sequence);
	}
	
	public Message toMapReduce(com.evvelio.silbops.msg.Message message, ConnectionID connID) {
		
		// The ID is drawn before the type is inspected, so unsupported types still consume a
		// sequence number and come back with no keys added.
		Message msg = new MessageImpl(sequence.next(connID));
		switch(message.getType()) {
		case PUBLISH:
			PublishMsg pub = (PublishMsg)message;
			msg = msg.put(Key.NOTIFICATION, pub.getNotification());
			break;
		case SUBSCRIBE:
			SubscribeMsg sub = (SubscribeMsg)message;
			msg = msg.put(Key.SUBSCRIPTION, sub.getSubscription()).put(Key.COMMAND, Command.SUBSCRIBE);
			break;
		case UNSUBSCRIBE:
			UnsubscribeMsg unsub = (UnsubscribeMsg)message;
			msg = msg.put(Key.SUBSCRIPTION, unsub.getSubscription()).put(Key.COMMAND, Command.UNSUBSCRIBE);
			break;
		default:
			//Do nothing: Extra types won't be added
			break;
		}
		return msg;
	}
}
