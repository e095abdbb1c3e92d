package com.evvelio.silbops.broker.tables;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.broker.index.AdvertiseIndex;
import com.evvelio.silbops.broker.index.Index;
import com.evvelio.silbops.model.Advertise;
import com.evvelio.silbops.model.Subscription;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Implementation of AdvertiseTable.
 *
 */
public class AdvertiseTableImpl implements AdvertiseTable {

  /**
   * Advertise matching Index.
   */
  private Index<Advertise, Subscription> index;
  /**
   * Advertise inbound received for a certain EndPoint.
   */
  private Map<EndPoint, Set<Advertise>> inboundAdvertises;

  /**
   * AdvertiseTableImpl empty constructor.
   */
  public AdvertiseTableImpl() {
    this(new AdvertiseIndex());
  }

  /**
   * Constructor of the class.
   *
   * @param index Advertise index.
   */
  public AdvertiseTableImpl(Index<Advertise, Subscription> index) {
    this.index = index;
    this.inboundAdvertises = new HashMap<>();
  }

  /**
   * Add an Advertise received from an EndPoint.
   * {@link Index#add}. No same Advertise and EndPoint
   * in index.
   *
   * @param advertise    to add.
   * @param fromEndPoint the from source.
   */
  @Override
  public void add(Advertise advertise, EndPoint fromEndPoint) {
    Objects.requireNonNull(advertise, "Advertise is null");
    Objects.requireNonNull(fromEndPoint, "EndPoint is null");
    Set<Advertise> advertises = inboundAdvertises.get(fromEndPoint);
    if (advertises == null) {
      advertises = new HashSet<>();
      inboundAdvertises.put(fromEndPoint, advertises);
    }
    // Index only a pair this table did not hold yet, so the index never gets the same Advertise
    // and EndPoint twice and stays in step with inboundAdvertises.
    if (advertises.add(advertise)) {
      index.add(advertise, fromEndPoint);
    }
  }

  /**
   * Get the Advertises received from a EndPoint.
   *
   * @param fromEndPoint used for filtering
   * @return advertises or an empty set is there is no advertisement. It is not null.
   */
  @Override
  public Set<Advertise> advertises(EndPoint fromEndPoint) {
    Objects.requireNonNull(fromEndPoint, "EndPoint is null");
    Set<Advertise> advs = inboundAdvertises.get(fromEndPoint);
    // Always a new set, so callers can change it without touching the table; an EndPoint with no
    // Advertise gives an empty set, never null.
    return advs == null ? new HashSet<>() : new HashSet<>(advs);
  }

  /**
   * Get all the Advertises.
   *
   * @return a set of advertises.
   * @see AdvertiseTableImpl#advertises(EndPoint)
   */
  @Override
  public Set<Advertise> allAdvertises() {
    Set<Advertise> advertises = new HashSet<>();
    for (Set<Advertise> advSet : inboundAdvertises.values()) {
      advertises.addAll(advSet);
    }
    return advertises;
  }

  /**
   * Get all the Advertises received from all EndPoint except
   * from the EndPoint passed.
   *
   * @param fromEndPoint to filter
   * @return a set of advertises.
   * @see AdvertiseTableImpl#advertises(EndPoint)
   */
  @Override
  public Set<Advertise> allAdvertiseExceptFrom(EndPoint fromEndPoint) {
    Set<Advertise> advertises = new HashSet<>();
    for (Map.Entry<EndPoint, Set<Advertise>> entry : inboundAdvertises.entrySet()) {
      // A null fromEndPoint throws here once any EndPoint has advertised; with an empty table the
      // loop never runs and an empty set comes back.
      if (!fromEndPoint.equals(entry.getKey())) {
        advertises.addAll(entry.getValue());
      }
    }
    return advertises;
  }

  /**
   * Get all the EndPoint which has a <b>total match</b> with a Advertise.
   * {@link Index#fullMatch}.
   *
   * @param advertise to high-level query
   * @return a set of EndPoint.
   */
  @Override
  public Set<EndPoint> connectionsTotalMatch(Advertise advertise) {
    return index.fullMatch(advertise);
  }

  /**
   * Get all the EndPoint which has a <b>partial match</b> with a Subscription.
   * {@link Index#route}
   *
   * @param subscription to high-level query
   * @param source       subscription was received to ignore it in the result set
   * @return a set of EndPoint.
   */
  @Override
  public Set<EndPoint> connectionsToSendSubscription(Subscription subscription,
      EndPoint source) {
    return index.route(subscription, source);
  }

  /**
   * Remove the Advertise from an EndPoint.
   * {@link Index#remove}.
   *
   * @param advertise    to remove, must match.
   * @param fromEndPoint to remove.
   * @return true if removed.
   */
  @Override
  public boolean remove(Advertise advertise, EndPoint fromEndPoint) {
    // add rejects nulls, so a null Advertise or EndPoint finds nothing here and returns false.
    Set<Advertise> advertises = inboundAdvertises.get(fromEndPoint);
    if (advertises != null && advertises.remove(advertise)) {
      // Dropping the key with its last Advertise keeps the map holding only EndPoints that have at
      // least one Advertise.
      if (advertises.isEmpty()) {
        inboundAdvertises.remove(fromEndPoint);
      }
      // The index is updated only for a pair the table held, mirroring add.
      index.remove(advertise, fromEndPoint);
      return true;
    }
    return false;
  }

  /**
   * Remove all elements from index, and all others data structure.
   */
  @Override
  public void clear() {
    index.clear();
    inboundAdvertises.clear();
  }
}
