/*
 * Files entries in a two-level map, bucket then key, each key mapped to the set of endpoints
 * holding it. Subclasses supply matches and may override bucket and buckets to narrow each scan.
 * bucket(key) must give the same result at add and remove, or remove will not find the entry.
 * route scans every key in the chosen buckets and ignores the context.
 */
package com.evvelio.silbops.broker.index;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.model.Context;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An index that files its entries in buckets and scans, for each query, the entries of the
 * buckets the query can match. By default there is one bucket.
 */
abstract class ScanIndex<K, Q> implements Index<K, Q> {

    private final Map<Object, Map<K, Set<EndPoint>>> buckets = new HashMap<>();

    protected abstract boolean matches(K key, Q query);

    /**
     * One shared bucket for every key unless a subclass overrides this.
     */
    protected Object bucket(K key) {
        return "";
    }

    protected Collection<?> buckets(Q query) {
        // By default every bucket present is scanned.
        return buckets.keySet();
    }

    @Override
    public void add(K key, EndPoint endPoint) {
        buckets.computeIfAbsent(bucket(key), b -> new HashMap<>())
                .computeIfAbsent(key, k -> new HashSet<>()).add(endPoint);
    }

    @Override
    public boolean remove(K key, EndPoint endPoint) {
        Map<K, Set<EndPoint>> entries = buckets.getOrDefault(bucket(key), Collections.emptyMap());
        Set<EndPoint> endPoints = entries.get(key);
        if (endPoints == null || !endPoints.remove(endPoint)) {
            return false;
        }
        // A key no endpoint holds is dropped so route stops scanning it; the bucket's map stays
        // even when empty.
        if (endPoints.isEmpty()) {
            entries.remove(key);
        }
        return true;
    }

    @Override
    public Set<EndPoint> fullMatch(K key) {
        // Returns a copy, so callers may change the set without touching the index.
        return new HashSet<>(buckets.getOrDefault(bucket(key), Collections.emptyMap()).getOrDefault(key, Collections.emptySet()));
    }

    @Override
    public Set<EndPoint> route(Q query, Context context, EndPoint source) {
        Set<EndPoint> result = new HashSet<>();
        for (Object bucket : buckets(query)) {
            buckets.getOrDefault(bucket, Collections.emptyMap()).forEach((key, endPoints) -> {
                if (matches(key, query)) {
                    result.addAll(endPoints);
                }
            });
        }
        // Removed after the union, so the source is excluded even when it holds a matching entry.
        result.remove(source);
        return result;
    }

    @Override
    public void clear() {
        buckets.clear();
    }
}
