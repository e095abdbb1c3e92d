package com.evvelio.silbops.broker.tables;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.model.Advertise;
import com.evvelio.silbops.model.Subscription;

import java.util.Set;

/**
 * AdvertiseTable.
 * Contains advertise forwarded and received.
 */
public interface AdvertiseTable {

    /**
     * {@link Advertise} received and added then forwarded from {@link EndPoint}
     * (the source of received).
     *
     * @param adv  received
     * @param from source.
     */
    void add(Advertise adv, EndPoint from);

    /**
     * Advertise received from {@link EndPoint}.
     *
     * @param from EndPoint.
     * @return set of advertise.
     */
    Set<Advertise> advertises(EndPoint from);

    /**
     * Get all advertise received.
     *
     * @return set of advertise.
     */
    Set<Advertise> allAdvertises();

    /**
     * Receive advertise except from
     * {@link EndPoint}.
     *
     * @param from endpoint.
     * @return set of advertise.
     */
    Set<Advertise> allAdvertiseExceptFrom(EndPoint from);

    /**
     * Get endpoint total match with
     * the {@link Advertise} received.
     *
     * @param adv received.
     * @return endpoint connection or empty set.
     */
    Set<EndPoint> connectionsTotalMatch(Advertise adv);

    /**
     * Get endpoint which a partial match occurs from a {@link Subscription}
     * received from {@link EndPoint}.
     *
     * @param subscription received
     * @param from        source.
     * @return endpoint connection or empty set.
     */
    Set<EndPoint> connectionsToSendSubscription(Subscription subscription, EndPoint from);

    /**
     * Remove {@link Advertise} received and added then forwarded from {@link EndPoint}
     * (the source of received).
     *
     * @param advertise value.
     * @param from      source.
     * @return true if removed.
     */
    boolean remove(Advertise advertise, EndPoint from);

    /**
     * Remove all elements from index, and all others data structure.
     */
    void clear();
}
