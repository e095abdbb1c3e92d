/*
 * Parameterized test that deploys access, matcher and exit layers through SliceManager on a
 * Curator test server, then connects a publisher endpoint and a subscriber endpoint to the broker.
 * Sender threads stream notifications and subscriptions while one layer is scaled to a target
 * slice count. ChronoListener stamps the notifications the subscriber receives, and the test logs
 * the scaling window and the notification rate against those stamps. setUp must deploy and connect
 * before the test runs. tearDown undeploys before it stops the server.
 */
package com.evvelio.silbops.mapreduce.trials;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.broker.Broker;
import com.evvelio.silbops.mapreduce.coord.CuratorTestServer;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.msg.Message;
import com.evvelio.silbops.msg.PublishMsg;
import com.evvelio.silbops.msg.SubscribeMsg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.assertj.core.api.Assertions;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(Parameterized.class)
public class ScalingTest {

    private final static Logger logger = LoggerFactory.getLogger(ScalingTest.class);

    private CuratorTestServer testServer;
    private SliceManager manager;
    private Broker broker;

    private EndPoint publisher;
    private EndPoint subscriber;
    private ChronoListener chrono;

    @Parameterized.Parameter(0)
    public int connPoints;

    @Parameterized.Parameter(1)
    public int matchers;

    @Parameterized.Parameter(2)
    public int exitPoints;

    @Parameterized.Parameter(3)
    public OperatorType operator;

    @Parameterized.Parameter(4)
    public int slices;

    /**
     * Column 0 feeds the access layer, as the display name shows. In the first six rows slices is
     * above the scaled layer's current count, and in the last six it is below. For example, {2, 4,
     * 1, MATCHER, 2} takes the matchers from 4 to 2.
     */
    @Parameterized.Parameters(name = "Access-ConnectionPoints={0}, Matchers={1}, ExitPoints={2}, ScalingLayer={3}, slicesAfterScaling={4}")
    public static Collection<Object[]> data() {
        List<Object[]> parameters = new ArrayList<>();
        // scaling out
        parameters.add(new Object[] {1, 1, 1, OperatorType.ACCESS_POINT, 2});
        parameters.add(new Object[] {1, 2, 1, OperatorType.ACCESS_POINT, 3});
        parameters.add(new Object[] {1, 1, 1, OperatorType.MATCHER, 2});
        parameters.add(new Object[] {2, 1, 1, OperatorType.MATCHER, 3});
        parameters.add(new Object[] {1, 1, 1, OperatorType.EXIT_POINT, 2});
        parameters.add(new Object[] {2, 1, 1, OperatorType.EXIT_POINT, 3});

        // scaling in
        parameters.add(new Object[] {2, 1, 1, OperatorType.ACCESS_POINT, 1});
        parameters.add(new Object[] {3, 2, 2, OperatorType.ACCESS_POINT, 1});
        parameters.add(new Object[] {1, 2, 1, OperatorType.MATCHER, 1});
        parameters.add(new Object[] {2, 4, 1, OperatorType.MATCHER, 2});
        parameters.add(new Object[] {1, 1, 2, OperatorType.EXIT_POINT, 1});
        parameters.add(new Object[] {2, 2, 4, OperatorType.EXIT_POINT, 1});

        return parameters;
    }

    @Before
    public void setUp() throws Exception {
        testServer = new CuratorTestServer();
        testServer.serverSetup();

        // Deploys the three layers at this row's counts, on localhost port 12300, against the
        // server started just above.
        manager = new SliceManager(testServer, "localhost", 12300);
        manager.deploy(connPoints, matchers, exitPoints);

        broker = manager.getBroker();

        // Presized for 100000 stamps, with one stamp per 20 notifications reaching the subscriber.
        chrono = new ChronoListener(100000, 20);
        publisher = new PubEP();
        subscriber = new SubEP(chrono);
        broker.connectEndPoint(publisher);
        broker.connectEndPoint(subscriber);
    }

    @After
    public void tearDown() throws IOException {
        // Undeploys the slices first, while the server they were deployed against is still
        // running.
        manager.undeploy();
        testServer.serverTeardown();
    }

    @Test
    public void shouldScale() {
        logger.info("[ST] Layers configuration: " + connPoints + " " + matchers + " " + exitPoints);

        logger.debug("creating workload...");
        WorkLoad workLoad = new WorkLoad(500, 1000);
        logger.debug("creating notifications and subscriptions...");
        workLoad.createNotificationsAndSubscriptions();
        logger.debug("done.");

        List<SubscribeMsg> subscriptions = workLoad.getSubscriptions();
        List<PublishMsg> notifications = workLoad.getNotifications();

        // Clearing this subList view also removes the first 100 entries from subscriptions, so the
        // subscriber's sender later starts with the remaining ones.
        List<SubscribeMsg> toLoad = subscriptions.subList(0, 100);
        loadInitialSubsctiption(toLoad);
        toLoad.clear();

        waitFor(10);

        // Sender sends batches every 10 ms, so 2000 per second means 20 notifications per batch
        // and 1000 per second means 10 subscriptions per batch.
        Sender pub = startSenderThread(publisher, notifications, 2000);
        Sender sub = startSenderThread(subscriber, subscriptions, 1000);
        logger.debug("Sender threads started.");

        waitFor(5);

        logger.debug("Start scaling...");
        // Only the scale call is timed; the start and end stamps are later placed on the
        // ChronoListener timeline.
        long start = System.nanoTime();
        manager.scale(operator, slices);
        long end = System.nanoTime();
        long millis = TimeUnit.NANOSECONDS.toMillis(end - start);
        logger.info("Scaling time: Start " + start + " ns, End " + end + " ns, duration " + millis + " ms.");

        // Every layer except ACCESS_POINT gets cleanUp and then 8 seconds to settle before the
        // senders are stopped.
        if (!operator.equals(OperatorType.ACCESS_POINT)) {
            manager.cleanUp();
            waitFor(8);
        }

        logger.info("Stop sending notifications and subscriptions...");
        pub.stop();
        sub.stop();
        logger.info("done.");

        waitFor(2);

        if (operator.equals(OperatorType.ACCESS_POINT)) {
            logger.info("Testing new ACCESS_POINT...");
            // The broker field must be refreshed before startSenderThread runs, because that
            // method reads the field. The second, smaller workload then goes through the broker
            // the manager now returns.
            broker = manager.getBroker();
            workLoad = new WorkLoad(100, 500);
            logger.debug("creating notifications and subscriptions...");
            workLoad.createNotificationsAndSubscriptions();
            logger.debug("done.");

            subscriptions = workLoad.getSubscriptions();
            notifications = workLoad.getNotifications();

            pub = startSenderThread(publisher, notifications, 2000);
            sub = startSenderThread(subscriber, subscriptions, 1000);
            logger.debug("Sender threads started.");

            waitFor(5);

            logger.info("Stop sending notifications and subscriptions...");
            pub.stop();
            sub.stop();
            logger.info("done.");

            waitFor(2);
        }

        // Both reports read chrono's stamps, so at least one notification must have reached the
        // subscriber, or get(0) throws.
        printScaleWindow(start, end);
        printNotificationSpeed(100);

        logger.debug("Test completed.");
    }

    private void loadInitialSubsctiption(List<SubscribeMsg> subscriptions) {
        logger.debug("Loading initial {} subscriptions", subscriptions.size());
        for (SubscribeMsg s : subscriptions) {
            broker.receiveMessage(s, subscriber);
        }
        logger.debug("done.");
    }

    private void waitFor(int sec) {
        try {
            logger.debug("Sleeping for {} seconds...", sec);
            // The long literal keeps the product in long arithmetic.
            Thread.sleep(sec * 1000L);
            logger.debug("resuming...");
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of letting it continue with a shortened wait.
            Assertions.fail("Interrupted while waiting subscriptions to be stored.", e);
        }
    }

    private Sender startSenderThread(EndPoint endpoint, List<? extends Message> messages, int messagesPerSec) {
        Sender sender = new Sender(broker, endpoint, messages, messagesPerSec);
        new Thread(sender).start();
        return sender;
    }

    private void printScaleWindow(long start, long end) {
        // Times are given in seconds from the first recorded notification. With base 1.0e9 ns and
        // start 6.5e9 ns, wStart is 5.5.
        long base = chrono.getTimestamps().get(0);
        double nanoToSec = 1e9;
        double wStart = (start - base) / nanoToSec;
        double wEnd = (end - base) / nanoToSec;
        logger.info("SCALING: Start " + wStart + ", End " + wEnd);
    }

    private void printNotificationSpeed(int resolution) {
        // Turns per-bucket counts into per-second rates. At resolution 100 the multiplier is 10,
        // so a bucket of 60 notifications prints 600, at time i × 0.1 s. Integer division
        // truncates when resolution does not divide 1000, so 300 gives 3.
        int multiplier = 1000 / resolution;
        List<Integer> notificationSpeed = chrono.getNotificationSpeed(resolution);
        logger.info("Notification Speed:");
        for (int i = 0; i < notificationSpeed.size(); i++) {
            double time = ((double) i * resolution / 1000);
            int speed = notificationSpeed.get(i) * multiplier;
            logger.info(time + " " + speed);
        }
        logger.info("--------------------------------------------------------");
    }
}
