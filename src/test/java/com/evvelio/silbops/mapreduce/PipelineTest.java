package com.evvelio.silbops.mapreduce;

import static org.assertj.core.api.Assertions.assertThat;

import com.evvelio.silbops.broker.Broker;
import com.evvelio.silbops.mapreduce.coord.CuratorTestServer;
import com.evvelio.silbops.mapreduce.trials.*;
import com.evvelio.silbops.model.*;
import com.evvelio.silbops.model.basic.Type;
import com.evvelio.silbops.msg.*;

import java.util.*;

import org.junit.Test;

/**
 * A 1-1-1 topology deployed in this JVM: a publication reaches the subscriber only when it
 * matches.
 */
public class PipelineTest {

    @Test(timeout = 60000)
    public void shouldDeliverOnlyMatchingNotifications() throws Exception {
        CuratorTestServer zookeeper = new CuratorTestServer();
        zookeeper.serverSetup();
        SliceManager manager = new SliceManager(zookeeper, "localhost", 12300);
        manager.deploy(1, 1, 1);
        try {
            Broker broker = manager.getBroker();
            Notification matching = new Notification().attribute("name", Type.STRING, "n");
            List<Notification> received = Collections.synchronizedList(new ArrayList<>());
            NotificationWaiter waiter = new NotificationWaiter(matching) {
                @Override
                public void receiveNotification(Notification notification) {
                    received.add(notification);
                    super.receiveNotification(notification);
                }
            };
            SubEP subscriber = new SubEP(waiter);
            PubEP publisher = new PubEP();
            broker.connectEndPoint(subscriber);
            broker.connectEndPoint(publisher);
            broker.receiveMessage(new SubscribeMsg(
                    new Subscription().constrain("name", Type.STRING).exists().subscription()), subscriber);
            broker.receiveMessage(new PublishMsg(new Notification().attribute("other", Type.STRING, "o"),
                    new Context()), publisher);
            broker.receiveMessage(new PublishMsg(matching, new Context()), publisher);
            waiter.awaitLastNotification();
            assertThat(received).containsExactly(matching);
        } finally {
            manager.undeploy();
            zookeeper.serverTeardown();
        }
    }
}
