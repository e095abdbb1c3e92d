/*
 * Static helpers that load a Router's state and feed it traffic. The inject methods connect
 * endpoints to the router and record subscriptions in its SubscriptionTable. sendMessages hands
 * messages to receiveMessage as if they came from one endpoint. asMessageList wraps model objects
 * in the matching message types so that they can be passed to sendMessages.
 */
package com.evvelio.silbops.util;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.broker.Router;
import com.evvelio.silbops.broker.tables.SubscriptionTable;
import com.evvelio.silbops.model.Advertise;
import com.evvelio.silbops.model.Context;
import com.evvelio.silbops.model.Notification;
import com.evvelio.silbops.model.Subscription;
import com.evvelio.silbops.msg.AdvertiseMsg;
import com.evvelio.silbops.msg.ContextMsg;
import com.evvelio.silbops.msg.Message;
import com.evvelio.silbops.msg.PublishMsg;
import com.evvelio.silbops.msg.SubscribeMsg;
import com.evvelio.silbops.msg.UnadvertiseMsg;
import com.evvelio.silbops.msg.UnsubscribeMsg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MSGUtil {
  /**
   * Connects each endpoint in turn and records the same subscription as outbound toward it.
   */
  public static void injectOutbounds(Router router, Subscription subscription,
      Collection<EndPoint> conns) {
    SubscriptionTable table = router.getSubscriptionTable();
    for (EndPoint conn : conns) {
      router.connectEndPoint(conn);
      table.addOutBoundSubscription(subscription, conn);
    }
  }

  /**
   * Connects the one endpoint once, then records every subscription in the table against that
   * endpoint.
   */
  public static void injectSubscriptions(Router router, EndPoint conn,
      Collection<Subscription> subscriptions) {
    router.connectEndPoint(conn);
    SubscriptionTable table = router.getSubscriptionTable();
    for (Subscription subscription : subscriptions) {
      table.add(subscription, conn);
    }
  }

  /**
   * Messages reach the router in the collection's iteration order, each tagged with the same
   * source endpoint.
   */
  public static void sendMessages(Router router, EndPoint conn,
      Collection<? extends Message> messages) {
    for (Message message : messages) {
      router.receiveMessage(message, conn);
    }
  }

  /**
   * Keeps the input order and produces one message per element.
   */
  public static List<Message> asMessageList(Collection<?> list, boolean reverse){
    List<Message> msgList = new ArrayList<Message>(list.size());
    for (Object data : list)
      msgList.add(asMessage(data, reverse));
    return msgList;
  }

  /**
   * reverse only changes advertisements and subscriptions, turning them into UnadvertiseMsg and
   * UnsubscribeMsg. Notifications always become PublishMsg and contexts become ContextMsg. Any
   * other type raises IllegalArgumentException naming its class.
   */
  private static Message asMessage(Object element, boolean reverse) {
    Message msg;
    if (element instanceof Advertise) {
      if (reverse) {
        UnadvertiseMsg a = new UnadvertiseMsg();
        a.setAdvertise((Advertise) element);
        msg = a;
      }else {
        AdvertiseMsg a = new AdvertiseMsg();
        a.setAdvertise((Advertise) element);
        msg = a;
      }
    }else if (element instanceof Subscription) {
      if (reverse) {
        UnsubscribeMsg s = new UnsubscribeMsg();
        s.setSubscription((Subscription) element);
        msg = s;
      }else {
        SubscribeMsg s = new SubscribeMsg();
        s.setSubscription((Subscription) element);
        msg = s;
      }
    }else if (element instanceof Notification) {
      PublishMsg n = new PublishMsg();
      n.setNotification((Notification) element);
      msg = n;
    }else if (element instanceof Context) {
      ContextMsg c = new ContextMsg();
      c.setContext((Context) element);
      msg = c;
    }else throw new IllegalArgumentException("unknown type: "+element.getClass());
    return msg;
  }
}
