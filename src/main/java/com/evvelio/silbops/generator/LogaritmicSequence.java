package com.evvelio.silbops.generator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * n non-decreasing values from start to end, spaced logarithmically; the last one is end, and a
 * start above end is taken as end.
 */
public class LogaritmicSequence implements Iterable<Long> {

    private final List<Long> values = new ArrayList<>();

    public LogaritmicSequence(long start, long end, int n) {
        double first = Math.min(start, end);
        for (int i = 1; i < n; i++) {
            values.add(Math.round(first * Math.pow(end / first, (i - 1.0) / (n - 1))));
        }
        values.add(end);
    }

    @Override
    public Iterator<Long> iterator() {
        return values.iterator();
    }
}
