/*
 * Checks that ConnectionPoint sends the notification to every connection ID in MATCHES and rejects
 * a null writer.
 */
package com.evvelio.silbops.mapreduce.operators;

import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.broker.ConnectionWriter;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.model.Notification;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class ConnectionPointTest {
	private ConnectionWriter writer;
	private ConnectionPoint connPoint;

	@Before
	public void setUp() {
		writer = Mockito.mock(ConnectionWriter.class);
		connPoint = new ConnectionPoint(writer);
	}
	
	@Test
	public void shouldSendNotificationToAllConnectionIDs() {
		Notification notification = Mockito.mock(Notification.class);
		// Mocks compare by identity, so eight mocks give eight distinct IDs and the set really has
		// eight entries.
		Set<ConnectionID> matches = createSet(8, ConnectionID.class);
		Message message = Mockito.mock(Message.class);
		
		// Stubbing with the raw Set.class matches the exact call ConnectionPoint makes.
		Mockito.when(message.get(Key.MATCHES, Set.class)).thenReturn(matches);
		Mockito.when(message.get(Key.NOTIFICATION, Notification.class)).thenReturn(notification);
		
		connPoint.process(null, message);
		
		// Each ID must receive that same notification exactly once, the default count for verify.
		for(ConnectionID connID : matches)
			Mockito.verify(writer).send(connID, notification);
	}
	
	/**
	 * Builds a set of size distinct mocks of the given type.
	 */
	private <T> Set<T> createSet(int size, Class<T> clazz) {
		Set<T> conns = new HashSet<>();
		for(int i = 0; i < size; i++) {
			conns.add(Mockito.mock(clazz));
		}
		return conns;
	}
	
	@Test(expected=NullPointerException.class)
	public void shouldNotAcceptNullConnectionWriter() {
		new ConnectionPoint(null);
	}
	
}
