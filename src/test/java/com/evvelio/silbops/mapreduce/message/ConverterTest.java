/*
 * Checks Converter with a mocked sequence that returns one mocked MessageID for one mocked
 * connection, so each test can assert that the converted message carries exactly that ID and the
 * expected keys. Each protocol message is a mock whose getType() selects the branch under test.
 */
package com.evvelio.silbops.mapreduce.message;

import static org.assertj.core.api.BDDAssertions.then;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.model.MessageType;
import com.evvelio.silbops.model.Notification;
import com.evvelio.silbops.model.Subscription;
import com.evvelio.silbops.msg.PublishMsg;
import com.evvelio.silbops.msg.SubscribeMsg;
import com.evvelio.silbops.msg.UnsubscribeMsg;

import java.util.EnumSet;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

public class ConverterTest {

	@Mock private ConnectionID connID;
	@Mock private MessageID msgID;
	@Mock private com.evvelio.silbops.msg.Message message;
	@Mock private MessageIDSeq sequence;
	private Converter converter;
	
	@Before
	public void setUp() {
		
		MockitoAnnotations.initMocks(this);
		// Stubbed only for connID; a call with any other connection would get null from the mock.
		when(sequence.next(connID)).thenReturn(msgID);
		converter = new Converter(sequence);
	}
	
	@Test
	public void shouldConvertPublishMessage() {

		Notification notification = mock(Notification.class);
		PublishMsg message = mock(PublishMsg.class);
		when(message.getType()).thenReturn(MessageType.PUBLISH);
		when(message.getNotification()).thenReturn(notification);
		
		Message msg = converter.toMapReduce(message, connID);
		then(msg.getMessageID()).isEqualTo(msgID);
		then(msg.get(Key.NOTIFICATION, Notification.class)).isEqualTo(notification);
	}

	@Test
	public void shouldConvertSubscribeMessage() {

		Subscription subscription = mock(Subscription.class);
		SubscribeMsg message = mock(SubscribeMsg.class);
		when(message.getType()).thenReturn(MessageType.SUBSCRIBE);
		when(message.getSubscription()).thenReturn(subscription);
		
		Message msg = converter.toMapReduce(message, connID);
		then(msg.getMessageID()).isEqualTo(msgID);
		then(msg.get(Key.SUBSCRIPTION, Subscription.class)).isEqualTo(subscription);
		// Subscribe and unsubscribe differ only in the COMMAND value, so each test checks it
		// alongside the subscription.
		then(msg.get(Key.COMMAND, Command.class)).isEqualTo(Command.SUBSCRIBE);
	}
	
	@Test
	public void shouldConvertUnsubscribeMessage() {
		
		Subscription subscription = mock(Subscription.class);
		UnsubscribeMsg message = mock(UnsubscribeMsg.class);
		when(message.getType()).thenReturn(MessageType.UNSUBSCRIBE);
		when(message.getSubscription()).thenReturn(subscription);
		
		Message msg = converter.toMapReduce(message, connID);
		then(msg.getMessageID()).isEqualTo(msgID);
		then(msg.get(Key.SUBSCRIPTION, Subscription.class)).isEqualTo(subscription);
		then(msg.get(Key.COMMAND, Command.class)).isEqualTo(Command.UNSUBSCRIBE);
	}

	@Test
	public void shouldConvertOtherTypesAsEmptyMessage() {
		
		// Builds the set of every MessageType except the three handled ones; if none remain, the
		// loop checks nothing.
		EnumSet<MessageType> unsupported = EnumSet.complementOf(EnumSet.of(MessageType.PUBLISH,
				MessageType.SUBSCRIBE, MessageType.UNSUBSCRIBE));
		for(MessageType type : unsupported) {
			
			// A fresh mock per type replaces the field, so stubbing from one iteration cannot
			// carry into the next.
			message = mock(com.evvelio.silbops.msg.Message.class);
			when(message.getType()).thenReturn(type);
			Message msg = converter.toMapReduce(message, connID);
			// Zero keys confirms that the default branch adds nothing, though the message still
			// gets the sequence's ID.
			then(msg.size()).isEqualTo(0);
		}
	}
}
