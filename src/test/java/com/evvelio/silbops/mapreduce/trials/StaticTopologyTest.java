/*
 * Parameterized JUnit test that starts a test ZooKeeper server, deploys a topology through
 * SliceManager before each run, and drives the broker that SliceManager returns. One test checks
 * that a single subscription matches a single published notification. The other loads
 * subscriptions in growing batches and, after each batch, times how long the full notification
 * workload takes to be delivered, logging the rate. Each run is torn down by destroying the nodes
 * and then the server.
 */
package com.evvelio.silbops.mapreduce.trials;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.broker.Broker;
import com.evvelio.silbops.generator.LogaritmicSequence;
import com.evvelio.silbops.mapreduce.coord.CuratorTestServer;
import com.evvelio.silbops.model.Context;
import com.evvelio.silbops.model.Notification;
import com.evvelio.silbops.model.Subscription;
import com.evvelio.silbops.model.basic.Type;
import com.evvelio.silbops.msg.PublishMsg;
import com.evvelio.silbops.msg.SubscribeMsg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(Parameterized.class)
public class StaticTopologyTest {

	private static final Logger logger = LoggerFactory.getLogger(StaticTopologyTest.class);
	private CuratorTestServer testServer;
	private Broker broker;
	private SliceManager manager;
	private NotificationWaiter waiter;
	private EndPoint subscriber;
	private EndPoint publisher;
	
	@Parameterized.Parameter(0)
	public int connPoints;
	@Parameterized.Parameter(1)
	public int matchers;
	@Parameterized.Parameter(2)
	public int exitPoints;
	
	/**
	 * Yields 11 parameter sets, all with one connection point: 1 matcher with 1 exit point, then 2
	 * to 6 matchers each paired with 1 and with 2 exit points.
	 */
	@Parameterized.Parameters(name="Access-ConnectionPoints={0}, Matchers={1}, ExitPoints={2}")
	public static Collection<Object[]> data() {
        int connPoints = 1;
        List<Object[]> parameters = new ArrayList<Object[]>();
        parameters.add(new Object[] {connPoints, 1, 1});
        for (int matchers = 2; matchers <= 6; matchers++) {
        	for (int exitPoints = 1; exitPoints <= 2; exitPoints++) {
        		parameters.add(new Object[] {connPoints, matchers, exitPoints});
        	}
        }
        return parameters;
	}
	
	/**
	 * deploy blocks until every node has finished init, so the broker is set before any test body
	 * runs.
	 */
	@Before
	public void setUp() throws Exception {
		testServer = new CuratorTestServer();
		testServer.serverSetup();
    	manager = new SliceManager(testServer, "localhost", 12300);
    	manager.deploy(connPoints, matchers, exitPoints);
    	broker = manager.getBroker();
	}

	@After
	public void tearDown() throws IOException {
		// The nodes are destroyed before the ZooKeeper server they use is shut down.
		manager.undeploy();
		testServer.serverTeardown();
	}
	
	@Test
	public void shouldReceiveNotification() {
		// The subscription only requires a string name attribute to exist, so the published
		// notification with name myName matches it.
		SubscribeMsg subsMsg = new SubscribeMsg(new Subscription().
                constrain("name", Type.STRING).exists().subscription());
        PublishMsg notMsg = new PublishMsg(new Notification().attribute("name", Type.STRING, "myName"), new Context());
        Notification expected = notMsg.getNotification();

        waiter = new NotificationWaiter(expected);
        subscriber = new SubEP(waiter);
        broker.connectEndPoint(subscriber);
    	broker.receiveMessage(subsMsg, subscriber);
        
    	publisher = new PubEP();
        broker.connectEndPoint(publisher);
        broker.receiveMessage(notMsg, publisher);
        
        // Blocks until the waiter sees the expected notification.
        waiter.awaitLastNotification();
	}

	@Test
	public void shouldMeasureMatchingTime()	{
    	log("Layers configuration: " + connPoints + " " + matchers + " " + exitPoints);
    	
    	// Load workload
    	logger.debug("creating workload...");
    	// Built before any timing starts and followed by a forced collection.
    	WorkLoad workLoad = new WorkLoad(100000, 1000000);
    	logger.debug("creating notifications and subscriptions...");
    	workLoad.createNotificationsAndSubscriptions();
    	logger.debug("done.");
    	
    	List<SubscribeMsg> subscriptions = workLoad.getSubscriptions();
    	List<PublishMsg> notifications = workLoad.getNotifications();
    	// The last notification is replaced by a marker, and the waiter is built to wait for that
    	// marker.
    	Notification marker = setMarker(notifications);
		
    	System.gc(); // for workLoad
		waiter = new NotificationWaiter(marker);

		subscriber = new SubEP(waiter);
		publisher = new PubEP();
		broker.connectEndPoint(publisher);
    	broker.connectEndPoint(subscriber);
    	
    	testWorkLoad(notifications, subscriptions, waiter);
    	logger.debug("Test completed.");
	}

	/**
	 * Needs a non-empty list. The JSON round trip gives a separate copy of the first notification,
	 * so adding special_attribute leaves the original untouched, and the list keeps its size.
	 */
	private Notification setMarker(List<PublishMsg> notifications) {
		Notification first = notifications.get(0).getNotification();
		Notification marker = Notification.fromJSON(first.toJSON());
		marker.attribute("special_attribute", Type.STRING, "");
    	notifications.set(notifications.size() - 1, new PublishMsg(marker, new Context()));
		return marker;
	}
	
	private void testWorkLoad(List<PublishMsg> notifications, List<SubscribeMsg> subscriptions, Waiter waiter) {
		
		int toSkip = 0;
		int size = subscriptions.size();
		// Each value from the sequence is a cumulative subscription total, and each pass sends
		// only the increment.
		for(Long subs : new LogaritmicSequence(1000L, size, 9)) {
        	System.err.println(subs);
        	int limit = subs.intValue() - toSkip;
        	// clear() on this view removes the sent subscriptions from the front of the backing
        	// list, so index 0 is always the first unsent one; for example, totals of 1000 then
        	// 3000 send 1000 and then the next 2000. Totals must rise and stay within size, or
        	// subList throws.
        	List<SubscribeMsg> toSend = subscriptions.subList(0, limit);
        	
        	loadSubscriptions(toSend);
        	toSkip = subs.intValue();
        	toSend.clear();
        	
        	// Keeps subscription loading and garbage collection out of the timed interval.
        	sleepTime(60);
        	System.gc();
        	sleepTime(1);
        	
        	// measure time to match all notifications
        	long time = measureMatchingTime(notifications, waiter);
    		
    		long millis = TimeUnit.NANOSECONDS.toMillis(time);
        	// Notifications per second; for example, 500000 notifications in 10000 ms gives 50000
        	// msg/sec.
        	long speed = 1000 * notifications.size() / millis;
        	log("Subscriptions: " + subs + " Notifications: " + notifications.size() + " Time: " + millis + " Speed: " + speed + " msg/sec");
    		System.gc();
    	}	
	}

	/**
	 * An interrupt is only printed, so the sleep can end early.
	 */
	private void sleepTime(long seconds) {
		try {
			logger.debug("sleeping " + seconds + " seconds...");
			Thread.sleep(seconds * 1000);
			logger.debug("exiting sleep.");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void loadSubscriptions(List<SubscribeMsg> subsMsgs) {
		logger.debug("sending additional subscriptions: " + subsMsgs.size());
		for (SubscribeMsg subscribeMsg : subsMsgs) {
			broker.receiveMessage(subscribeMsg, subscriber);
		}
		logger.debug("done.");
	}

	/**
	 * The interval covers sending every notification and then waiting for the waiter, so it
	 * measures delivery, not just the send loop.
	 */
	private long measureMatchingTime(List<PublishMsg> notifications, Waiter waiter) {
		logger.debug("notifications: " + notifications.size());
		long start = System.nanoTime();
    	for (PublishMsg publishMsg : notifications) { broker.receiveMessage(publishMsg, publisher); }
    	logger.debug("awaiting unlock...");
    	waiter.awaitLastNotification();
    	logger.debug("unlocked");
    	long end = System.nanoTime();
    	logger.debug("done");
		return end - start;
	}
	
	private void log(String log) {
        logger.info("[Performance Test]: " + log);
    }
}
