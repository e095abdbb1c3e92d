/*
 * Subscriber end point for the tests that hands each notification the broker sends it to the
 * listener given at construction, which must be non-null.
 */
package com.evvelio.silbops.mapreduce.trials;

import com.evvelio.silbops.api.EndPointException;
import com.evvelio.silbops.api.NotificationListener;
import com.evvelio.silbops.apibroker.AbstractEndPoint;
import com.evvelio.silbops.model.Notification;
import com.evvelio.silbops.msg.Message;
import com.evvelio.silbops.msg.NotifyMsg;

import java.util.Objects;

public class SubEP extends AbstractEndPoint {

	private NotificationListener listener;

	public SubEP(NotificationListener listener) {
		this.listener = Objects.requireNonNull(listener);
	}

	@Override
	public boolean isSubscriber() {
		return true;
	}

	@Override
	public void sendMessage(Message message) throws EndPointException {
		// Every message is cast to NotifyMsg, so any other message type reaching this end point
		// throws ClassCastException.
		Notification notification = ((NotifyMsg) message).getNotification();

		listener.receiveNotification(notification);
	}
}
