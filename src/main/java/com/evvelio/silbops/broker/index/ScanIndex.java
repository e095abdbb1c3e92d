package com.evvelio.silbops.broker.index;

import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.model.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An index that scans all its entries for each query.
 */
abstract class ScanIndex<K, Q> implements Index<K, Q> {

    private final Map<K, Set<EndPoint>> entries = new HashMap<>();

    protected abstract boolean matches(K key, Q query);

    @Override
    public void add(K key, EndPoint endPoint) {
        entries.computeIfAbsent(key, k -> new HashSet<>()).add(endPoint);
    }

    @Override
    public boolean remove(K key, EndPoint endPoint) {
        Set<EndPoint> endPoints = entries.get(key);
        if (endPoints == null || !endPoints.remove(endPoint)) {
            return false;
        }
        if (endPoints.isEmpty()) {
            entries.remove(key);
        }
        return true;
    }

    @Override
    public Set<EndPoint> fullMatch(K key) {
        return new HashSet<>(entries.getOrDefault(key, new HashSet<>()));
    }

    @Override
    public Set<EndPoint> route(Q query, Context context, EndPoint source) {
        Set<EndPoint> result = new HashSet<>();
        entries.forEach((key, endPoints) -> {
            if (matches(key, query)) {
                result.addAll(endPoints);
            }
        });
        result.remove(source);
        return result;
    }

    @Override
    public void clear() {
        entries.clear();
    }
}
