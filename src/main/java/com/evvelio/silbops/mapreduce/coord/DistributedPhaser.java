package com.evvelio.silbops.mapreduce.coord;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.barriers.DistributedDoubleBarrier;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Combines a {@link DistributedDoubleBarrier} with a
 * {@link DistributedCountDownLatch} so that waiting parties are released
 * only when all parties have arrived.<br>
 * Each party must call {@link DistributedCountDownLatch#initialize()} through
 * {@link #initialize()} before taking part in the phase.
 * 
 * Usage would be such as follows: 
 * <pre>
 * phaser.initialize();
 *  
 * //From each place
 *  
 *  phaser.arrive();
 *  phaser.await();//Unlock only when all places have arrived!
 *  
 *  //... Finish phases
 *  
 *  phaser.dispose();
 *  
 *  </pre>
 */
public class DistributedPhaser {
    
    private final static Logger logger = LoggerFactory.getLogger(DistributedPhaser.class);

    private String path;
    private CuratorFramework client;
    private DistributedDoubleBarrier barrier;
    private DistributedCountDownLatch latch;

    /**
     * Package-private. All four arguments are required, and nothing is created on the server here.
     */
    DistributedPhaser(CuratorFramework client, String path, DistributedDoubleBarrier barrier,
            DistributedCountDownLatch latch) {
        this.client = Objects.requireNonNull(client);
        this.path = Objects.requireNonNull(path);
        this.barrier = Objects.requireNonNull(barrier);
        this.latch = Objects.requireNonNull(latch);
    }

    /**
     * Initializes the internal {@link DistributedCountDownLatch}. This method
     * must be invoked from each place that will synchronize (forming the phase)
     * with the others by means of {@link #await()}
     * 
     * @throws Exception
     */
    public void initialize() throws Exception {
        this.latch.initialize();
    }
    
    /**
     * Informs that this place has arrived to the phase.
     */
    public void arrive() {
        this.latch.countDown();
    }

    /**
     * Blocks until all expected places have arrived using {@link #arrive()}.
     * 
     * @throws Exception
     */
    public void await() throws Exception {
        // Long.MAX_VALUE milliseconds serves as an unbounded wait.
        this.await(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    /**
     * Blocks until all expected places have arrived using {@link #arrive()}
     * or the timeout expires.
     * 
     * @return false if the barrier or the latch timed out
     * @throws Exception
     */
    public boolean await(long timeout, TimeUnit unit) throws Exception {
        // The latch is waited on only after entering the barrier. Each step gets the full timeout,
        // so the total wait can reach twice the timeout.
        boolean result = this.barrier.enter(timeout, unit);
        if (result) {
            result = this.latch.await(timeout, unit);
        }
        // False if either the barrier or the latch timed out.
        return result;
    }

    /**
     * Deletes the phaser path and all its children.
     */
    public void dispose() {
        try {
            // Removes the barrier and latch nodes under this path for every party, not just this
            // one.
            this.client.delete().deletingChildrenIfNeeded().forPath(this.path);
        } catch(KeeperException.NoNodeException kne){
            //Silent exception. The phaser is disposed
        } catch (Exception e) {
            // Other failures are only logged, so dispose never throws.
            logger.warn("Unable to delete path " + this.path, e);
        }
    }

}
