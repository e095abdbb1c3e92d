/*
 * An endpoint that reports itself as a publisher; everything else comes from AbstractEndPoint.
 */
package com.evvelio.silbops.mapreduce.trials;

import com.evvelio.silbops.apibroker.AbstractEndPoint;

public class PubEP extends AbstractEndPoint {

    @Override
    public boolean isPublisher() {
        return true;
    }
}
