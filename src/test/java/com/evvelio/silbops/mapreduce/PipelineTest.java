/*
 * Starts a test ZooKeeper server, deploys a topology through SliceManager and connects a SubEP
 * that queues every delivered notification, plus a PubEP. Four subscriptions, one per STRING
 * attribute "a" to "d", are registered before any test runs. publish sends a notification none of
 * them matches followed by matching ones, then checks that exactly the matching ones arrive.
 * Teardown undeploys before stopping ZooKeeper, the reverse of setup.
 */
package com.evvelio.silbops.mapreduce;

import static org.assertj.core.api.Assertions.assertThat;

import com.evvelio.silbops.broker.Broker;
import com.evvelio.silbops.mapreduce.coord.CuratorTestServer;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.trials.*;
import com.evvelio.silbops.model.*;
import com.evvelio.silbops.model.basic.Type;
import com.evvelio.silbops.msg.*;

import java.util.*;
import java.util.concurrent.*;

import org.junit.*;

/**
 * A 1-1-1 topology deployed in this JVM: publications reach the subscriber only when they match,
 * also after the layers are scaled one after the other.
 */
public class PipelineTest {

    private final CuratorTestServer zookeeper = new CuratorTestServer();
    private SliceManager manager;
    private final BlockingQueue<Notification> received = new LinkedBlockingQueue<>();
    private final PubEP publisher = new PubEP();

    @Before
    public void setUp() throws Exception {
        zookeeper.serverSetup();
        manager = new SliceManager(zookeeper, "localhost", 12300);
        manager.deploy(1, 1, 1);
        SubEP subscriber = new SubEP(received::add);
        manager.getBroker().connectEndPoint(subscriber);
        manager.getBroker().connectEndPoint(publisher);
        for (String name : Arrays.asList("a", "b", "c", "d")) {
            // Each subscription requires only that its STRING attribute exists, whatever its
            // value.
            manager.getBroker().receiveMessage(new SubscribeMsg(
                    new Subscription().constrain(name, Type.STRING).exists().subscription()), subscriber);
        }
    }

    @After
    public void tearDown() throws Exception {
        manager.undeploy();
        zookeeper.serverTeardown();
    }

    private void publish(String... names) throws InterruptedException {
        Broker broker = manager.getBroker();
        // Attribute "z" matches none of the four subscriptions, so it must never reach the
        // subscriber; the silence check below would catch it.
        broker.receiveMessage(new PublishMsg(new Notification().attribute("z", Type.STRING, "z"), new Context()), publisher);
        List<Notification> sent = new ArrayList<>();
        for (String name : names) {
            sent.add(new Notification().attribute(name, Type.STRING, "v"));
            broker.receiveMessage(new PublishMsg(sent.get(sent.size() - 1), new Context()), publisher);
        }
        List<Notification> got = new ArrayList<>();
        // Waits up to 10 s per notification and stops once as many arrived as were sent, or as
        // soon as a poll times out and returns null.
        for (Notification n; got.size() < names.length && (n = received.poll(10, TimeUnit.SECONDS)) != null; ) {
            got.add(n);
        }
        // Another 500 ms with nothing queued confirms no extra delivery, such as the "z"
        // notification or a duplicate.
        assertThat(received.poll(500, TimeUnit.MILLISECONDS)).isNull();
        // Order is ignored, but every sent notification must arrive exactly once.
        assertThat(got).containsExactlyInAnyOrderElementsOf(sent);
    }

    @Test(timeout = 60000)
    public void shouldDeliverOnlyMatchingNotifications() throws Exception {
        publish("a");
    }

    @Test(timeout = 90000)
    public void shouldDeliverAfterScalingExitPointsThenMatchers() throws Exception {
        // Exit points and then matchers go to two instances each, with cleanUp after each step,
        // before one notification per subscription is published.
        manager.scale(OperatorType.EXIT_POINT, 2);
        manager.cleanUp();
        manager.scale(OperatorType.MATCHER, 2);
        manager.cleanUp();
        publish("a", "b", "c", "d");
    }
}
