package com.evvelio.silbops.broker.tables;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.broker.index.Index;
import com.evvelio.silbops.broker.index.SubscriptionIndex;
import com.evvelio.silbops.model.Advertise;
import com.evvelio.silbops.model.Context;
import com.evvelio.silbops.model.Notification;
import com.evvelio.silbops.model.Subscription;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Implementation of SubscriptionTable.
 *
 */
public class SubscriptionTableImpl implements SubscriptionTable {

  /**
   * Subscription matching Index.
   */
  private Index<Subscription, Notification> index;

  /**
   * inboundSubscriptions.
   */
  private Map<EndPoint, Set<Subscription>> inboundSubscriptions;
  /**
  * Map of endpoints the subscriptions send belong.
  */
  private Map<EndPoint, Map<String, Set<Subscription>>> outboundSubscriptions;

  /**
  * Map of endpoints the subscriptions send indexed by its id.
  */
  private Map<String, Set<EndPoint>> outboundID;


  /**
   * SubscriptionTable Impl Constructor.
   *
   * @param context map.
   */
  public SubscriptionTableImpl(Map<String, Context> context) {
    this(new SubscriptionIndex(context));
  }

  /**
   * Constructor of the instance.
   *
   * @param index to inject.
   */
  public SubscriptionTableImpl(SubscriptionIndex index) {
    this.index = index;
    this.inboundSubscriptions = new HashMap<>();
    this.outboundSubscriptions = new HashMap<>();
    this.outboundID = new HashMap<>();
  }


  private void checkSubscription(Subscription subscription) {
    Objects.requireNonNull(subscription, "Subscription is null");
  }

  private void checkEndPoint(EndPoint endPoint) {
    Objects.requireNonNull(endPoint, "EndPoint is null");
  }

  /**
   * EndPoint of the connection. NO same Subscription and EndPoint of the connections in index.
   * Delegate to SubscriptionIndex#add.
   *
   * @param subscription to add.
   * @param destEndPoint  endpoint of the connections to add.
   */
  @Override
  public void add(Subscription subscription, EndPoint destEndPoint) {
    checkSubscription(subscription);
    checkEndPoint(destEndPoint);
    Set<Subscription> subscriptions = inboundSubscriptions.get(destEndPoint);
    if (subscriptions == null) {
      subscriptions = new HashSet<>();
      inboundSubscriptions.put(destEndPoint, subscriptions);
    }
    if (subscriptions.add(subscription)) {
      // Index only a pair the set did not hold yet, so the index never gets the same Subscription
      // and EndPoint twice.
      index.add(subscription, destEndPoint);
    }
  }

  /**
   * Registers a subscription sent to an endpoint as an outbound subscription of it.
   * @param subscription to deal with.
   * @param outBCon to the endpoint whom the subscription was send .
   * @return true if the outbound subscription was added.
   */
  @Override
  public boolean addOutBoundSubscription(Subscription subscription, EndPoint outBCon) {
    checkSubscription(subscription);
    checkEndPoint(outBCon);
    String id = subscription.getId();
    Map<String, Set<Subscription>> subscriptionMap = outboundSubscriptions.get(outBCon);
    if (subscriptionMap == null) {
      subscriptionMap = new HashMap<>();
      outboundSubscriptions.put(outBCon, subscriptionMap);
    }
    // Two structures are kept in step: per EndPoint, id to the Subscriptions sent to it, and in
    // outboundID, id to the EndPoints holding that id.
    Set<Subscription> subscriptionSet	= subscriptionMap.get(id);
    if (subscriptionSet == null) {
      subscriptionSet = new HashSet<>();
      subscriptionMap.put(id, subscriptionSet);
    }
    if (subscriptionSet.add(subscription)) {
      Set<EndPoint> conn = outboundID.get(id);
      if (conn == null) {
        conn = new HashSet<>();
        outboundID.put(id, conn);
      }
      // True only when the Subscription is new in this id bucket and the EndPoint is new for the
      // id. A second, different Subscription with the same id sent to the same EndPoint is stored
      // but returns false.
      return conn.add(outBCon);
    }
    return false;
  }
  /**
   * This method returns the outbound subscriptions of an EndPoint.
   *
   * @param outB inbound endpoint to check the outbound subscriptions send to it.
   * @return set of outbound subscriptions.
   */
  @Override
  public Set<Subscription> outBoundSubscriptions(EndPoint outB) {
    checkEndPoint(outB);
    Set<Subscription> result = new HashSet<>();
    Map<String, Set<Subscription>> temp = outboundSubscriptions.get(outB);
    if (temp != null) {
      for (Set<Subscription> subscriptionSet : temp.values()) {
        result.addAll(subscriptionSet);
      }
    }
    return result;
  }

  /**
   * This method returns the inbound subscription of an EndPoint.
   *
   * @param endPoint subscriber to index.
   * @return set of subscriptions of the subscriber passed.
   */
  @Override
  public Set<Subscription>  inBoundSubscriptions(EndPoint endPoint) {
    checkEndPoint(endPoint);
    Set<Subscription> temp = inboundSubscriptions.get(endPoint);
    // A copy, never null, so callers cannot change the stored set.
    return temp == null ? new HashSet<>() : new HashSet<>(temp);
  }

  /**
   * Get all the EndPoint which has a <b>total match</b> with a Subscription.
   * {@link Index#fullMatch}.
   *
   * @param subscription to high-level query
   * @return a set of EndPoint which corresponds to broker connections.
   */
  @Override
  public Set<EndPoint> connectionsTotalMatch(Subscription subscription) {
    checkSubscription(subscription);
    return index.fullMatch(subscription);
  }

  /**
   * This method obtains the inbound subscriptions from other endpoints matching a given
   * advertise, excluding those already sent to the given endpoint.
   *
   * @param advertise for high level query
   * @param endPoint   endpoint the advertise was received from.
   * @return set of subscriptions contained.
   */
  @Override
  public Set<Subscription> containedSubscriptions(Advertise advertise, EndPoint endPoint) {
    Objects.requireNonNull(advertise, "Advertise is null");
    checkEndPoint(endPoint);
    Set<Subscription> result = new HashSet<>();
    for (Map.Entry<EndPoint, Set<Subscription>> entry : inboundSubscriptions.entrySet()) {
      // Subscriptions received from the advertising EndPoint itself are skipped.
      if (!entry.getKey().equals(endPoint)) {
        for (Subscription subscription : entry.getValue()) {
          if (subscription.match(advertise)) {
            result.add(subscription);
          }
        }
      }
    }
    // Then drop any match already sent to that EndPoint, whatever its id bucket.
    if (outboundSubscriptions.containsKey(endPoint)) {
      for (Set<Subscription> subscriptionSet : outboundSubscriptions.get(endPoint).values()) {
        result.removeAll(subscriptionSet);
      }
    }
    return result;
  }
  /**
   * Endpoint connections from publication.
   *
   * @param notification publish
   * @param context      context
   * @param from         EndPoint
   * @return the unique publication collector
   */
  @Override
  public Set<EndPoint> connectionsToSendPub(Notification notification,
                                      Context context, EndPoint from) {
    return index.route(notification, context, from);
  }

  /**
   * This method returns set of endpoints whom is outbound subscription with a given id.
   * @param id to check.
   * @return set of EndPoints.
   */
  @Override
  public Set<EndPoint> getOutboundConnectionsById(String id) {
    Objects.requireNonNull(id, "ID is null");
    Set<EndPoint> conn = outboundID.get(id);
    // A copy; an id with no outbound EndPoint gives an empty set, never null.
    return conn == null ? new HashSet<>() : new HashSet<>(conn);
  }
  /**
   * Remove Subscription from subscription index.
   * The subscription is then removed from the inbound and outbound subscriptions.
   * Delegate to Index#remove.
   *
   * @param subscription to remove.
   * @param endPoint     to remove.
   * @return true if removed.
   */
  @Override
  public boolean remove(Subscription subscription, EndPoint endPoint) {
    checkSubscription(subscription);
    checkEndPoint(endPoint);
    // The index is told to remove even when the table never held the pair; the result reports only
    // the table's inbound set.
    index.remove(subscription, endPoint);
    return removeInOutBoundSubscriptions(subscription, endPoint);
  }


  /**
   * This method removes inbound subscription from an endPoint and cleans the
   * outbound subscriptions no longer needed.
   * @param subscription to remove.
   * @param endPoint to remove inbound connection subscription.
   * @return true if removed.
   */
  private boolean removeInOutBoundSubscriptions(Subscription subscription, EndPoint endPoint) {
    checkSubscription(subscription);
    checkEndPoint(endPoint);
    boolean removed = false;
    if (inboundSubscriptions.containsKey(endPoint)) {
      Set<Subscription> inboundSubscriptionSet = inboundSubscriptions.get(endPoint);
      removed = inboundSubscriptionSet.remove(subscription);
      if (removed) {
        if (inboundSubscriptionSet.isEmpty()) {
          inboundSubscriptions.remove(endPoint);
        }
        // Collect the other EndPoints that still hold an equal Subscription inbound; their count
        // decides which outbound entries go.
        Set<EndPoint> inBoundConnections = new HashSet<>();
        for (Map.Entry<EndPoint, Set<Subscription>> entry : inboundSubscriptions.entrySet()) {
          if (entry.getValue().contains(subscription)) {
            inBoundConnections.add(entry.getKey());
          }
        }
        // No holder left: remove the Subscription from the outbound map of every EndPoint,
        // deleting maps that end up empty so no empty map stays under an EndPoint.
        if (inBoundConnections.isEmpty()) {
          Iterator<Map.Entry<EndPoint, Map<String, Set<Subscription>>>> it =
              outboundSubscriptions.entrySet().iterator();
          while (it.hasNext()) {
            Map.Entry<EndPoint, Map<String, Set<Subscription>>> entry = it.next();
            cleanMap(entry.getValue(), subscription, entry.getKey());
            if (entry.getValue().isEmpty()) {
              it.remove();
            }
          }
        } else if (inBoundConnections.size() == 1) {
          EndPoint toErase = inBoundConnections.iterator().next();
          Map<String, Set<Subscription>> outSubscriptionsID = outboundSubscriptions.get(toErase);
          if (outSubscriptionsID != null) {
            cleanMap(outSubscriptionsID, subscription, toErase);
            if (outSubscriptionsID.isEmpty()) {
              outboundSubscriptions.remove(toErase);
            }
          }
        }
      }
    }
    return removed;
  }

  /**
   * This method cleans the map responsible of managing the outbound subscriptions of the connection
   * removing the map entry for a given subscription.
   * @param subscriptionMap to clean.
   * @param subscription to remove from set inside the map.
   * @param endpoint to remove from outboundID map.
   */
  private void cleanMap(Map<String, Set<Subscription>> subscriptionMap, Subscription subscription,
      EndPoint endpoint) {
    String subscriptionID =  subscription.getId();
    Set<Subscription> subscriptions = subscriptionMap.get(subscriptionID);
    if (subscriptions != null) {
      subscriptions.remove(subscription);
      if (subscriptions.isEmpty()) {
        subscriptionMap.remove(subscriptionID);
        Set<EndPoint> endpoints = outboundID.get(subscriptionID);
        // Not null-checked: an id bucket exists only after addOutBoundSubscription has put the
        // EndPoint under that id in outboundID, and this is the only place it is taken out, once
        // the bucket empties.
        endpoints.remove(endpoint);
        if (endpoints.isEmpty()) {
          outboundID.remove(subscriptionID);
        }
      }
    }
  }

  /**
   * Remove all elements from index, and all others data structure.
   */
  @Override
  public void clear() {
    index.clear();
    inboundSubscriptions.clear();
    outboundSubscriptions.clear();
    outboundID.clear();
  }
}
