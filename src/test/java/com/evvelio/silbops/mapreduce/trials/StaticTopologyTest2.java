/*
 * Parameterized JUnit performance test that deploys a broker slice against a local coordination
 * test server, loads a random workload of subscriptions, then streams notifications at a fixed
 * rate and prints throughput and average delay as CSV lines on standard error. setUp must run
 * before each test: it reads the workload sizes from system properties and builds the server,
 * slice manager and broker that the test methods use. tearDown undeploys the slice before stopping
 * the server. The measured test connects one publisher and one subscriber end point, sends
 * subscriptions through the subscriber and notifications through the publisher, and awaits a
 * waiter built around a marker notification placed last in the send list.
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(Parameterized.class)
public class StaticTopologyTest2 {

	private static final Logger logger = LoggerFactory.getLogger(StaticTopologyTest.class);

	/**
	 * Workload settings read from system properties in setUp; msgPerSec also sets how many
	 * notifications go out per 10 ms slot.
	 */
	private int messageSize;
	private int msgPerSec;
	private int nNotifications;
	private int nSubscriptions;
	private CuratorTestServer testServer;
	private Broker broker;
	/**
	 * Deploys and undeploys the broker slice; the broker it hands back after deploy is the one all
	 * sends go through.
	 */
	private SliceManager manager;
	private NotificationWaiter waiter;
	private EndPoint subscriber;
	private EndPoint publisher;

	// Topology configuration is used to test several scenarios in a single run
	// To add a configuration, just add the values in the list
	@Parameterized.Parameters(name = "Access-ConnectionPoints={0}, Matchers={1}, ExitPoints={2}")
	public static Collection<Object[]> data() {
		int connPoints = 1;
		List<Object[]> parameters = new ArrayList<>();
		// Only one configuration is listed, one of each layer, so each launch runs the test once.
		parameters.add(new Object[] { connPoints, 1, 1 });

		return parameters;
	}

	/**
	 * The Parameterized runner injects each Object[] entry by index into these public fields
	 * before every run.
	 */
	@Parameterized.Parameter(0)
	public int connPoints;

	@Parameterized.Parameter(1)
	public int matchers;

	@Parameterized.Parameter(2)
	public int exitPoints;

	@Before
	public void setUp() throws Exception {
		// Integer.parseInt fails with NumberFormatException if any of these properties is missing
		// or not a number, so all four must be passed with -D at launch.
		nNotifications = Integer.parseInt(System.getProperty("notifications"));
		nSubscriptions = Integer.parseInt(System.getProperty("subscriptions"));
		msgPerSec = Integer.parseInt(System.getProperty("notificationFreq"));
		messageSize = Integer.parseInt(System.getProperty("msgSize"));

		// Start localhost server
		testServer = new CuratorTestServer();
		// The server must be running before the SliceManager is built on it.
		testServer.serverSetup();

		// Deploy broker slice
		manager = new SliceManager(testServer, "localhost", 12300);
		// The broker is read only after deploy, using the injected layer counts.
		manager.deploy(connPoints, matchers, exitPoints);
		broker = manager.getBroker();
	}

	@After
	public void tearDown() throws IOException {
		// Undeploy broker slice
		manager.undeploy();

		// Stop localhost server
		testServer.serverTeardown();
	}

	/**
	 * The subscription only requires that the string attribute name exists, and the notification
	 * carries name=myName, so it is built to satisfy it; the subscription is sent before the
	 * publisher connects.
	 */
	public void shouldReceiveNotification() {
		// Subscribes to broker
		SubscribeMsg subsMsg = new SubscribeMsg(new Subscription().constrain("name", Type.STRING).exists()
				.subscription());

		// Create expected notification
		PublishMsg notMsg = new PublishMsg(new Notification().attribute("name", Type.STRING, "myName"), new Context());
		Notification expected = notMsg.getNotification();

		// Connect subscriber end point
		waiter = new NotificationWaiter(expected);
		subscriber = new SubEP(waiter);
		broker.connectEndPoint(subscriber);

		// Send subscription
		broker.receiveMessage(subsMsg, subscriber);

		// Connect publisher end point
		publisher = new PubEP();
		broker.connectEndPoint(publisher);

		// Send notification
		broker.receiveMessage(notMsg, publisher);

		waiter.awaitLastNotification();
	}

	@Test
	public void shouldMeasureMatchingTime() {
		log("Layers configuration: " + connPoints + " " + matchers + " " + exitPoints);

		logger.debug("creating workload...");
		WorkLoad2 workLoad = new WorkLoad2(nNotifications, nSubscriptions, messageSize);
		logger.debug("creating notifications and subscriptions...");
		workLoad.createNotificationsAndSubscriptions();
		logger.debug("done.");

		List<SubscribeMsg> subscriptions = workLoad.getSubscriptions();
		List<PublishMsg> notifications = workLoad.getNotifications();

		// Must run before sending, since the marker replaces the last entry of the list that will
		// be sent.
		Notification marker = setMarker(notifications);
		// Start Performance Measure
		System.gc();
		// The waiter is given the marker notification, which is now the last element of the send
		// list.
		waiter = new NotificationWaiter(marker);
		subscriber = new SubEP(waiter);
		publisher = new PubEP();
		broker.connectEndPoint(publisher);
		broker.connectEndPoint(subscriber);

		testWorkLoad(notifications, subscriptions, waiter);
		logger.debug("Test completed.");
	}

	// Replaces the last notification with a copy of the first one carrying an
	// extra attribute, so its arrival marks the end of the run
	private Notification setMarker(List<PublishMsg> notifications) {
		Notification first = notifications.get(0).getNotification();
		// Works on a copy rebuilt from the first notification's JSON, not on the first
		// notification object itself.
		Notification marker = Notification.fromJSON(first.toJSON());
		marker.attribute("special_attribute", Type.STRING, "");
		// Precondition: the list is non-empty, or get(0) throws IndexOutOfBoundsException; with a
		// single element the marker replaces that same element.
		notifications.set(notifications.size() - 1, new PublishMsg(marker, new Context()));
		return marker;
	}

	/**
	 * Sends subscriptions in growing batches taken from the sequence, and after each batch
	 * measures one full notification run and prints a CSV row.
	 */
	private void testWorkLoad(List<PublishMsg> notifications, List<SubscribeMsg> subscriptions, Waiter waiter) {
		int toSkip = 0;
		int size = subscriptions.size();
		for (Long subs : new LogaritmicSequence(size, size, 1)) {
			// Example: if the sequence yields 10 then 100, the first round sends 10 and clearing
			// the sub-list removes them from the backing list, so the second round sends the next
			// 90 from its front.
			int limit = subs.intValue() - toSkip;
			List<SubscribeMsg> toSend = subscriptions.subList(0, limit);
			loadSubscriptions(toSend);
			toSkip = subs.intValue();
			toSend.clear();
			// A 60 s pause follows loading, before any timing starts.
			sleepTime(60);

			// Start Performance Measure
			System.gc();
			sleepTime(1);
			long time = measureMatchingTime(notifications, waiter);
			long millis = TimeUnit.NANOSECONDS.toMillis(time);
			// Example: 5000 notifications measured over 2500 ms give 1000 * 5000 / 2500 = 2000
			// notifications per second.
			long speed = (1000L * notifications.size()) / millis;
			// The cast requires the waiter passed in to be a NotificationWaiter.
			long delay = TimeUnit.NANOSECONDS.toMillis(((NotificationWaiter) waiter).getAverageDelay());
			// broker, nTopics, nNotifications, nSubscriptions, msgSize,
			// notificationFreq, Avg. Throughput, Avg. Delay, Avg. CPU(ns),
			// Avg. CPU(%), Avg. Memory(B), rxBytes, rxPackets,
			// txBytes, txPackets
			System.err
					.println("broker, nTopics, nNotifications, nSubscriptions, msgSize, notificationFreq, Avg. Throughput, Avg. Delay, Avg. CPU(ns), Avg. CPU(%), Avg. Memory(B), rxBytes, rxPackets, txBytes, txPackets");
			// TODO Calculate number of topics for this workload
			System.err.println("silboPS-broker,0," + nNotifications + "," + nSubscriptions + "," + messageSize + ","
					+ msgPerSec + "," + speed + "," + delay + "," + "0,," + "," + "0,0,0,0");
			System.gc();
		}
	}

	/**
	 * An interrupt ends the sleep early; the trace is printed and the caller continues.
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

	/**
	 * Every subscription is sent from the subscriber end point, so notify messages for it reach
	 * SubEP and its listener.
	 */
	private void loadSubscriptions(List<SubscribeMsg> subsMsgs) {
		logger.debug("sending additional subscriptions: " + subsMsgs.size());
		for (SubscribeMsg subscribeMsg : subsMsgs)
			broker.receiveMessage(subscribeMsg, subscriber);
		logger.debug("done.");
	}

	/**
	 * drainTo moves at most slot messages, so the final slot may be smaller than the others.
	 */
	private void sendSlot(int slot, BlockingQueue<PublishMsg> queue) {

		Collection<PublishMsg> toSend = new ArrayList<PublishMsg>(slot);

		queue.drainTo(toSend, slot);

		for (PublishMsg publishMsg : toSend)
			broker.receiveMessage(publishMsg, publisher);
	}

	/**
	 * The returned time spans queue preparation, the file append, every 10 ms sleep and the final
	 * wait.
	 */
	private long measureMatchingTime(List<PublishMsg> notifications, Waiter waiter) {
		logger.debug("notifications: " + notifications.size());
		long start = System.nanoTime();

		// Prepare send queue
		BlockingQueue<PublishMsg> queue = new ArrayBlockingQueue<>(notifications.size());
		queue.addAll(notifications);

		// Notification send policy:
		// - 10 ms periods
		// - 0.01 * msgPerSec notifications every period, at least one
		int msgSlot = Math.max(1, msgPerSec / 100);
		try {
			String message = "notifying" + System.getProperty("line.separator");
			// Only APPEND is given, so aux_monitor must already exist; any IOException is ignored
			// and the measurement goes on.
			Files.write(Paths.get("aux_monitor"), message.getBytes(), StandardOpenOption.APPEND);
		} catch (IOException ioe) {
		}
		// Send notifications
		while (!queue.isEmpty()) {
			sendSlot(msgSlot, queue);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		logger.debug("awaiting unlock...");
		// The end time is taken only after this call returns.
		waiter.awaitLastNotification();
		logger.debug("unlocked");
		long end = System.nanoTime();
		logger.debug("done");
		return end - start;
	}

	private void log(String log) {
		logger.info("[Performance Test]: " + log);
	}

	public static void main(String[] args) throws Exception {
		// Runs this test class through JUnit from the command line; the system properties read in
		// setUp are still needed.
		JUnitCore.main("com.evvelio.silbops.mapreduce.trials.StaticTopologyTest2");
	}

}
