/*
 * Keeps three pieces of state: a subscription table, an advertise table and the set of connected
 * endpoints. receiveMessage dispatches on the message type and updates the tables. It then
 * forwards the message, or a message derived from it, through send, which logs failures instead of
 * throwing. Advertisements also flow back as the subscriptions they contain. connectEndPoint,
 * disconnectEndPoint and receiveMessage are synchronized on the router, so within them table
 * updates and forwarding happen one message at a time. The contexts map is the same object the
 * subscription table is built with, so CONTEXT messages feed later routing of publications.
 */
package com.evvelio.silbops.broker;

import com.evvelio.silbops.api.EndPointException;
import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.broker.tables.AdvertiseTable;
import com.evvelio.silbops.broker.tables.AdvertiseTableImpl;
import com.evvelio.silbops.broker.tables.SubscriptionTable;
import com.evvelio.silbops.broker.tables.SubscriptionTableImpl;
import com.evvelio.silbops.model.Advertise;
import com.evvelio.silbops.model.Context;
import com.evvelio.silbops.model.Subscription;
import com.evvelio.silbops.msg.AdvertiseMsg;
import com.evvelio.silbops.msg.ContextMsg;
import com.evvelio.silbops.msg.Message;
import com.evvelio.silbops.msg.NotifyMsg;
import com.evvelio.silbops.msg.PublishMsg;
import com.evvelio.silbops.msg.SubscribeMsg;
import com.evvelio.silbops.msg.UnadvertiseMsg;
import com.evvelio.silbops.msg.UnsubscribeMsg;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A content-based router over a subscription table and an advertise table. Advertisements go to
 * the other routers and pull back the subscriptions they contain; subscriptions go where matching
 * advertisements came from; publications go to the endpoints holding a matching subscription.
 */
public class Router implements Broker {

    private static final Logger logger = LoggerFactory.getLogger(Router.class);

    /**
     * Shared with the subscription table from construction; entries put here by CONTEXT messages
     * need no further call to reach it.
     */
    private final Map<String, Context> contexts = new HashMap<>();
    private final SubscriptionTable subscriptionTable = new SubscriptionTableImpl(contexts);
    private final AdvertiseTable advertiseTable = new AdvertiseTableImpl();
    /**
     * Consulted only to find routers for forwarding advertisements; subscriptions and publications
     * are routed by the tables instead.
     */
    private final Set<EndPoint> endPoints = new HashSet<>();

    public SubscriptionTable getSubscriptionTable() {
        return subscriptionTable;
    }

    @Override
    public synchronized void connectEndPoint(EndPoint endPoint) {
        endPoints.add(endPoint);
    }

    @Override
    public synchronized void disconnectEndPoint(EndPoint endPoint) {
        // Clears only local state: the endpoint's inbound subscriptions and its advertisements are
        // removed, and nothing is sent to other endpoints.
        endPoints.remove(endPoint);
        for (Subscription subscription : subscriptionTable.inBoundSubscriptions(endPoint)) {
            subscriptionTable.remove(subscription, endPoint);
        }
        for (Advertise advertise : advertiseTable.advertises(endPoint)) {
            advertiseTable.remove(advertise, endPoint);
        }
    }

    @Override
    public synchronized void receiveMessage(Message message, EndPoint from) {
        switch (message.getType()) {
        case ADVERTISE:
            // The advertisement is recorded, then passed on to every other router. Each
            // subscription it contains is sent back to the advertiser and recorded as outbound
            // there, so a later UNSUBSCRIBE can find it.
            Advertise advertise = ((AdvertiseMsg) message).getAdvertise();
            advertiseTable.add(advertise, from);
            sendToRouters(message, from);
            for (Subscription subscription : subscriptionTable.containedSubscriptions(advertise, from)) {
                subscriptionTable.addOutBoundSubscription(subscription, from);
                send(from, new SubscribeMsg(subscription));
            }
            break;
        case UNADVERTISE:
            advertiseTable.remove(((UnadvertiseMsg) message).getAdvertise(), from);
            sendToRouters(message, from);
            break;
        case SUBSCRIBE:
            // Recorded as inbound from the sender, then forwarded to each endpoint the advertise
            // table selects, each recorded as outbound so the unsubscribe can be routed the same
            // way.
            Subscription subscription = ((SubscribeMsg) message).getSubscription();
            subscriptionTable.add(subscription, from);
            for (EndPoint endPoint : advertiseTable.connectionsToSendSubscription(subscription, from)) {
                subscriptionTable.addOutBoundSubscription(subscription, endPoint);
                send(endPoint, message);
            }
            break;
        case UNSUBSCRIBE:
            Subscription removed = ((UnsubscribeMsg) message).getSubscription();
            // Only the endpoints whose outbound entry the remove took away need the unsubscribe.
            Set<EndPoint> holders = outboundHolders(removed);
            subscriptionTable.remove(removed, from);
            // The holders before the remove, minus those still holding it after, are the ones it
            // was taken from. Example: outbound at A and B before, still at B after, so only A is
            // sent the unsubscribe. The sender is also dropped so the message never echoes back.
            holders.removeAll(outboundHolders(removed));
            holders.remove(from);
            holders.forEach(endPoint -> send(endPoint, message));
            break;
        case PUBLISH:
            PublishMsg publish = (PublishMsg) message;
            for (EndPoint endPoint : subscriptionTable.connectionsToSendPub(publish.getNotification(),
                    publish.getContext(), from)) {
                // Subscribers get a NotifyMsg with only the notification; routers get the original
                // PublishMsg, so its context goes on with it.
                send(endPoint, endPoint.isSubscriber() ? new NotifyMsg(publish.getNotification()) : message);
            }
            break;
        case CONTEXT:
            ContextMsg context = (ContextMsg) message;
            // A context with an id already present replaces the earlier one.
            contexts.put(context.getId(), context.getContext());
            break;
        default:
            // Any other message type is logged at info and not forwarded.
            logger.info("Drop {} message from {}", message.getType(), from);
        }
    }

    private Set<EndPoint> outboundHolders(Subscription subscription) {
        // Starts from endpoints with an outbound subscription of the same id, then keeps only
        // those whose outbound set contains this exact subscription by equals.
        Set<EndPoint> holders = subscriptionTable.getOutboundConnectionsById(subscription.getId());
        holders.removeIf(endPoint -> !subscriptionTable.outBoundSubscriptions(endPoint).contains(subscription));
        return holders;
    }

    private void sendToRouters(Message message, EndPoint from) {
        for (EndPoint endPoint : endPoints) {
            if (endPoint.isRouter() && !endPoint.equals(from)) {
                send(endPoint, message);
            }
        }
    }

    private void send(EndPoint endPoint, Message message) {
        // A failing endpoint is logged and skipped, so the loops that call send still reach the
        // remaining endpoints.
        try {
            endPoint.sendMessage(message);
        } catch (EndPointException ex) {
            logger.warn("Cannot send {} to {}", message, endPoint, ex);
        }
    }
}
