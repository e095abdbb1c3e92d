/*
 * Connects a publisher and a printing subscriber to one Router, registers the subscriber's two
 * subscriptions through MSGUtil, then publishes two notifications from the publisher, so the
 * console shows what the Router's matching lets through.
 */
import com.evvelio.silbops.broker.Router;
import com.evvelio.silbops.model.Notification;
import com.evvelio.silbops.model.Subscription;
import com.evvelio.silbops.model.basic.Type;
import com.evvelio.silbops.model.basic.Value;
import com.evvelio.silbops.msg.Message;
import com.evvelio.silbops.util.DummyEP;
import com.evvelio.silbops.util.MSGUtil;

import java.util.Arrays;

/**
 * Routes two notifications through a Router to a subscriber with two subscriptions, and prints
 * what the subscriber is sent: only the notification that matches.
 */
public class RouterExample {

    public static void main(String[] args) {
        Router router = new Router();
        DummyEP subscriber = new DummyEP(false, false, true) {
            @Override
            public void sendMessage(Message message) {
                System.out.println("subscriber received " + message);
            }
        };
        // Only the publisher goes through connectEndPoint; the subscriber reaches the router only
        // through injectSubscriptions.
        DummyEP publisher = new DummyEP(true, false, false);
        router.connectEndPoint(publisher);
        MSGUtil.injectSubscriptions(router, subscriber, Arrays.asList(
                new Subscription().constrain("price", Type.LONG).le(Value.valueOf(100L)).subscription(),
                new Subscription().constrain("symbol", Type.STRING).exists().subscription()));
        // Price 42 satisfies price <= 100 and price 500 does not; neither notification carries
        // symbol, so the exists subscription matches neither.
        MSGUtil.sendMessages(router, publisher, MSGUtil.asMessageList(Arrays.asList(
                new Notification().attribute("price", Type.LONG, 42L),
                new Notification().attribute("price", Type.LONG, 500L)), false));
    }
}
