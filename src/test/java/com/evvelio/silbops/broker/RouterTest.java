/*
 * Exercises a Router against Recorder endpoints that keep every message the router sends them, so
 * each test asserts on exactly what an endpoint got. The tests cover routing publications to
 * matching subscribers, forwarding a stored subscription to an advertising router, forwarding an
 * unsubscribe only once no holder is left, table bookkeeping on removal, and CountingMap. JUnit
 * builds a new instance per test method, so router, endpoints and fixtures start fresh every time.
 */
package com.evvelio.silbops.broker;

import static org.assertj.core.api.Assertions.assertThat;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.broker.tables.AdvertiseTableImpl;
import com.evvelio.silbops.broker.tables.SubscriptionTable;
import com.evvelio.silbops.model.*;
import com.evvelio.silbops.model.basic.Type;
import com.evvelio.silbops.msg.*;
import com.evvelio.silbops.util.CountingMap;
import com.evvelio.silbops.util.DummyEP;
import com.evvelio.silbops.util.MSGUtil;

import java.util.*;

import org.junit.Test;

public class RouterTest {

    /**
     * Overrides sendMessage so outgoing traffic is collected in received in arrival order instead
     * of being delivered; the three flags go to DummyEP unchanged.
     */
    static class Recorder extends DummyEP {
        final List<Message> received = new ArrayList<>();

        Recorder(boolean publisher, boolean router, boolean subscriber) {
            super(publisher, router, subscriber);
        }

        @Override
        public void sendMessage(Message message) {
            received.add(message);
        }
    }

    private final Router router = new Router();
    private final Recorder subscriber = new Recorder(false, false, true);
    private final Recorder publisher = new Recorder(true, false, true);
    /**
     * sub constrains only the presence of a LONG attribute "a"; match carries a=1, so it matches,
     * while a notification with only "b" does not.
     */
    private final Subscription sub = new Subscription().constrain("a", Type.LONG).exists().subscription();
    private final Notification match = new Notification().attribute("a", Type.LONG, 1L);

    @Test
    public void shouldRoutePublicationsToMatchingSubscribersOnly() {
        MSGUtil.injectSubscriptions(router, subscriber, Collections.singleton(sub));
        // The publisher holds sub too, yet the test expects it to get nothing back from its own
        // publications and the subscriber to get only the matching one.
        MSGUtil.injectSubscriptions(router, publisher, Collections.singleton(sub));
        MSGUtil.sendMessages(router, publisher, MSGUtil.asMessageList(
                Arrays.asList(match, new Notification().attribute("b", Type.LONG, 1L)), false));
        assertThat(subscriber.received).containsExactly(new NotifyMsg(match));
        assertThat(publisher.received).isEmpty();

        // After the unsubscribe, a fresh matching publication must not reach subscriber, so its
        // count stays at the one notification from before.
        router.receiveMessage(new UnsubscribeMsg(sub), subscriber);
        router.receiveMessage(new PublishMsg(match, new Context()), publisher);
        assertThat(subscriber.received).hasSize(1);
    }

    @Test
    public void shouldPullContainedSubscriptionsToAnAdvertisingRouter() {
        Recorder other = new Recorder(false, true, false);
        router.connectEndPoint(other);
        router.receiveMessage(new SubscribeMsg(sub), subscriber);
        // The advertisement declares a LONG "a", which sub's constraint covers, so the router is
        // expected to send the stored subscription to other and record it as outbound to other.
        router.receiveMessage(new AdvertiseMsg(new Advertise().attribute("a", Type.LONG), new Advertise()), other);
        assertThat(other.received).containsExactly(new SubscribeMsg(sub));
        assertThat(router.getSubscriptionTable().outBoundSubscriptions(other)).containsExactly(sub);
    }

    @Test
    public void shouldUnsubscribeOnwardOnlyWhenTheLastHolderLeaves() {
        Recorder other = new Recorder(false, true, false);
        router.connectEndPoint(other);
        router.receiveMessage(new AdvertiseMsg(new Advertise().attribute("a", Type.LONG), new Advertise()), other);
        router.receiveMessage(new SubscribeMsg(sub), subscriber);
        router.receiveMessage(new SubscribeMsg(sub), publisher);
        router.receiveMessage(new UnsubscribeMsg(sub), subscriber);
        // The count still being two after subscriber leaves shows nothing went onward while
        // publisher still holds sub; only when publisher leaves too is the last message to other
        // an UnsubscribeMsg.
        assertThat(other.received).hasSize(2);
        router.receiveMessage(new UnsubscribeMsg(sub), publisher);
        assertThat(other.received).last().isEqualTo(new UnsubscribeMsg(sub));
    }

    @Test
    public void shouldKeepTableBookkeepingOnRemove() {
        SubscriptionTable table = router.getSubscriptionTable();
        table.add(sub, subscriber);
        table.addOutBoundSubscription(sub, publisher);
        // Removing the only holder must also drop the outbound record, both by connection and by
        // subscription id.
        table.remove(sub, subscriber);
        assertThat(table.outBoundSubscriptions(publisher)).isEmpty();
        assertThat(table.getOutboundConnectionsById(sub.getId())).isEmpty();

        AdvertiseTableImpl advertises = new AdvertiseTableImpl();
        Advertise advertise = new Advertise().attribute("a", Type.LONG);
        advertises.add(advertise, publisher);
        // remove reports true for a present advertisement; once the table is empty, no connection
        // is chosen to forward sub to.
        assertThat(advertises.remove(advertise, publisher)).isTrue();
        assertThat(advertises.allAdvertises()).isEmpty();
        assertThat(advertises.connectionsToSendSubscription(sub, subscriber)).isEmpty();
    }

    @Test
    public void shouldCountKeys() {
        CountingMap<String> counts = new CountingMap<>();
        counts.put("k");
        counts.put("k");
        // Two puts give a count of 2; remove takes one off and returns 1, matching get; delete
        // also returns 1 here and drops the key, leaving the map empty.
        assertThat(counts.remove("k")).isEqualTo(1);
        assertThat(counts.get("k")).isEqualTo(1);
        assertThat(counts.delete("k")).isEqualTo(1);
        assertThat(counts.isEmpty()).isTrue();
    }
}
