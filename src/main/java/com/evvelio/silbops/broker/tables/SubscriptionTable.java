package com.evvelio.silbops.broker.tables;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.model.Advertise;
import com.evvelio.silbops.model.Context;
import com.evvelio.silbops.model.Notification;
import com.evvelio.silbops.model.Subscription;

import java.util.Set;

/**
 * SubscriptionTable.
 * Contains subscriptions received and sent.
 */
public interface SubscriptionTable {

  /**
   * EndPoint of the connection subscribes to Subscription.
   *
   * @param subscription to dealing with.
   * @param destEndPoint endpoint of the connection.
   */
  void add(Subscription subscription, EndPoint destEndPoint);

  /**
   * Registers a subscription sent to an endpoint as an outbound subscription of it.
   * @param subscription to deal with.
   * @param outBCon to the endpoint whom the subscription was send .
   * @return true if the outbound subscription was added.
   */
  boolean addOutBoundSubscription(Subscription subscription, EndPoint outBCon);

  /**
   * This method returns the outbound subscription of an endpoint ie the subscriptions send to it.
   * @param outB inbound endpoint to check the outbound subscriptions send to it.
   * @return set of outbound subscriptions.
   */
  Set<Subscription> outBoundSubscriptions(EndPoint outB);

  /**
   * Get all the Subscriptions of a EndPoint.
   *
   * @param destEndpoint of the connection to search the subscriptions belong
   *                     the key destEndpoint.
   * @return Set of {@link Subscription}.
   */
  Set<Subscription> inBoundSubscriptions(EndPoint destEndpoint);


  /**
   * EndPoint of the connection. Get all the EndPoint total matched with a subscription.
   *
   * @param subscription obtain total matches.
   * @return set of EndPoint of the connections.
   */
  Set<EndPoint> connectionsTotalMatch(Subscription subscription);

  /**
   * Subscriptions which contain the advertise.
   *
   * @param adv          advertise to check which subscriptions are contained.
   * @param fromEndPoint to skip.
   * @return set of subscriptions.
   */
  Set<Subscription> containedSubscriptions(Advertise adv, EndPoint fromEndPoint);

  /**
   * Set of EndPoint of the connections collectors of publications from a certain context.
   *
   * @param notification publish
   * @param context      context
   * @param from         EndPoint
   * @return the unique publication collector
   */
  Set<EndPoint> connectionsToSendPub(Notification notification,
                                       Context context, EndPoint from);


  /**
  * Get all outbound connections matching id.
  * @param id id
  * @return set of connections whom is there any outbound subscription with the same id.
  */
  Set<EndPoint> getOutboundConnectionsById(String id);
  /**
   * EndPoint of the connection. Remove Subscription from subscription index
   * and from the inbound and outbound subscriptions.
   *
   * @param subscription to remove, must match.
   * @param fromEndPoint EndPoint to remove.
   * @return true if removed.
   */
  boolean remove(Subscription subscription, EndPoint fromEndPoint);

  /**
   * Remove all elements from index, and all others data structure.
   */
  void clear();
}
