/*
 * Generates a random benchmark workload of subscriptions and notifications built in pairs by
 * constraint creators, wrapped as SubscribeMsg and PublishMsg. Call
 * createNotificationsAndSubscriptions before reading the lists; the getters return the internal
 * lists themselves, so caller changes alter them. One subscription is made per loop round until
 * totalSubscriptions is reached, notifications are kept only until totalNotifications, and any
 * shortfall is filled by repeating earlier ones.
 */
package com.evvelio.silbops.mapreduce.trials;

import com.evvelio.silbops.broker.creators.ConstraintCreator;
import com.evvelio.silbops.broker.creators.LeCreator;
import com.evvelio.silbops.broker.generators.ObjectsGenerator;
import com.evvelio.silbops.broker.generators.StringGenerator;
import com.evvelio.silbops.model.Context;
import com.evvelio.silbops.model.Notification;
import com.evvelio.silbops.model.Subscription;
import com.evvelio.silbops.model.basic.Attribute;
import com.evvelio.silbops.model.basic.Type;
import com.evvelio.silbops.model.basic.Value;
import com.evvelio.silbops.msg.PublishMsg;
import com.evvelio.silbops.msg.SubscribeMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WorkLoad {

	private final int totalSubscriptions, totalNotifications;
	private int messageSize;
	private ObjectsGenerator generator;
	private List<ConstraintCreator> constraintCreator;
	private Random randomizer;
	private List<SubscribeMsg> subscriptions;
	private List<PublishMsg> notifications;

	public WorkLoad(int totalNotifications, int totalSubscriptions) {
		messageSize = 100;
		this.totalNotifications = totalNotifications;
		this.totalSubscriptions = totalSubscriptions;
		randomizer = new Random();
		subscriptions = new ArrayList<>(totalSubscriptions);
		notifications = new ArrayList<>(totalNotifications);
		generator = new StringGenerator(1000, 1); 
		constraintCreator = new ArrayList<>();
		initOperatorsArray();
	}

	public WorkLoad(int totalNotifications, int totalSubscriptions, int messageSize) {
		this(totalNotifications, totalSubscriptions);
		this.messageSize = messageSize;
	}

	private void initOperatorsArray() {
		// Only one creator is registered, so nextInt(size) below is always 0 and every
		// subscription gets exactly one constraint.
		constraintCreator.add(new LeCreator()); 
	}

	public void createNotificationsAndSubscriptions() { 
		boolean match;
		while (subscriptions.size() < totalSubscriptions) {
			match = true;
			// Picks a start index n in [0, size-1]; the loop applies creators n down to 0, giving
			// n+1 constraints on the same pair.
			int nConstraints = randomizer.nextInt(constraintCreator.size());
			Subscription subscription = new Subscription();
			Notification notification = new Notification();
			for (; nConstraints >= 0; nConstraints--) {
				// Names range over "0" to "99", so two constraints in one subscription may share a
				// name.
				String attributeName = String.valueOf(randomizer.nextInt(100));
				Value value = Value.valueOf(generator.generateRandom());
				// The subscription and its paired notification go to the creator with the same
				// name, value, generator and match flag, which is always true here.
				constraintCreator.get(nConstraints).create(subscription, attributeName, value, notification, match, generator);
			}
			subscriptions.add(new SubscribeMsg(subscription));
			if (notifications.size() < totalNotifications) {
				// The timestamp records build time, not send time.
				notification.attribute(new Attribute("timestamp", Type.LONG), System.nanoTime());
				notifications.add(new PublishMsg(notification, new Context()));
			}
		}
		fillMessageArray(notifications, totalNotifications);
	}

	// Repeats existing notifications until the list reaches the requested size
	private void fillMessageArray(List<PublishMsg> notifications, int size) {
		// Example: 3 kept and size 5 appends entries 0 and 1, giving n0,n1,n2,n0,n1 as the same
		// objects; with 0 kept and size above 0, get(0) throws IndexOutOfBoundsException.
		int remaining = size - notifications.size();
		for (int i = 0; i < remaining; i++)
			notifications.add(notifications.get(i));
	}

	public List<SubscribeMsg> getSubscriptions() {
		return subscriptions;
	}

	public List<PublishMsg> getNotifications() {
		return notifications;
	}
}
