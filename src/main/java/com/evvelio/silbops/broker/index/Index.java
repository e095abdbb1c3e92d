package com.evvelio.silbops.broker.index;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.model.Context;

import java.util.Set;

/**
 * Entries of type K held for endpoints, and the endpoints whose entries a query of type Q matches.
 */
public interface Index<K, Q> {

    void add(K key, EndPoint endPoint);

    boolean remove(K key, EndPoint endPoint);

    /**
     * The endpoints holding an entry equal to the key; never null.
     */
    Set<EndPoint> fullMatch(K key);

    /**
     * The endpoints, other than the source, holding an entry the query matches; never null.
     */
    Set<EndPoint> route(Q query, Context context, EndPoint source);

    default Set<EndPoint> route(Q query, EndPoint source) {
        return route(query, new Context(), source);
    }

    void clear();
}
