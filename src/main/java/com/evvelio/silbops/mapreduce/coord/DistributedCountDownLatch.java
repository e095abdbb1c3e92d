package com.evvelio.silbops.mapreduce.coord;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.atomic.AtomicValue;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicInteger;
import org.apache.curator.framework.recipes.atomic.PromotedToLock;
import org.apache.curator.framework.recipes.barriers.DistributedBarrier;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.KeeperException;

/**
 * Implementation of a distributed count down latch on top of ZooKeeper.
 *
 */
public class DistributedCountDownLatch {

  private String numPath;

  private String zeroPath;

  private String basePath;

  private int count;

  private Runnable countDown;

  private CuratorFramework curator;

  private DistributedBarrier latch;

  private DistributedAtomicInteger atomicCount;

  DistributedCountDownLatch(CuratorFramework curator, String basePath, int count) {
    if (count < 0) {
      throw new IllegalArgumentException("atomicCount < 0");
    }
    this.basePath = Objects.requireNonNull(basePath);
    this.curator = Objects.requireNonNull(curator);
    this.count = count;
    this.numPath = basePath + "/#~num";
    this.zeroPath = basePath + "/#~zero";
    this.countDown = noOp();
    // Retries start at a 20 ms base sleep and are retried at most 8 times.
    RetryPolicy retryPolicy = new ExponentialBackoffRetry(20, 8);
    // When optimistic updates run out of retries, the increment falls back to a lock under
    // basePath.
    PromotedToLock prom = PromotedToLock.builder().lockPath(basePath + "/#~lock").build();
    this.atomicCount = new DistributedAtomicInteger(curator, numPath, retryPolicy, prom);
    this.latch = new DistributedBarrier(curator, basePath + "/#~barrier");
  }

  /**
   * This method must be called in order to start this distributed count down
   * latch.
   *
   * @throws Exception in case of error interacting with Zookeeper
   */
  public void initialize() throws Exception {
    // The zero node marks a latch that already reached zero. In that case no barrier is set and
    // countDown stays a no-op.
    if (!hasZeroNode()) {
      try {
        byte[] initValue = ByteBuffer.allocate(Integer.BYTES).putInt(count).array();
        // If another party created the counter first, its value is kept and this count is not
        // applied.
        curator.create().creatingParentContainersIfNeeded().forPath(numPath, initValue);
      } catch (KeeperException.NodeExistsException ex) {
        // This is OK, if some other node beat this operation,
        // it's because this operation was already done
      }
      latch.setBarrier();
      // A last countDown of another party may have run since the check above. Its zero node is
      // there before the counter is deleted, so the counter made here and the barrier set here are
      // dropped again, and countDown stays a no-op.
      if (hasZeroNode()) {
        createZeroNode();
        latch.removeBarrier();
        return;
      }
      countDown = new Runnable() {
        @Override
        public void run() {
          try {
            decrementValue();
          } catch (Exception e) {
            // Runnable cannot throw checked exceptions, so ZooKeeper failures are wrapped.
            throw new IllegalStateException(e);
          }
        }
      };
    }
  }

  public void dispose() {
    try {
      curator.delete().deletingChildrenIfNeeded().forPath(basePath);
    } catch (Exception e) {
      // At his point the path doesn't exist anymore nothing to do.
    }
  }

  private void decrementValue() throws Exception {
    if (!hasZeroNode()) {
      AtomicValue<Integer> value = atomicCount.decrement();
      if (!value.succeeded()) {
        throw new Exception("Unable to decrement value: " + value.preValue());
      }
      // Reaching zero or below opens the latch. An initial count of 0 opens on the first
      // countDown.
      if (value.postValue().intValue() <= 0) {
        createZeroNode();
        latch.removeBarrier();
        // This resets only this instance. Other instances learn of zero through the zero node.
        countDown = noOp();
      }

    }
  }

  private Runnable noOp() {
    return new Runnable() {
      @Override
      public void run() {}
    };
  }

  private boolean hasZeroNode() throws Exception {
    if (curator.checkExists().forPath(zeroPath) != null) {
      return true;
    }
    return false;
  }

  private void createZeroNode() throws Exception {
    try {
      // The zero node is created before the counter is deleted, so a party that creates the
      // counter again finds it (see initialize). Both steps tolerate another party having done
      // them already.
      curator.create().forPath(zeroPath);
    } catch (KeeperException.NodeExistsException ex) {
      // This is OK, if some other node beat this operation,
      // it's because this operation was already done
    }
    try {
      curator.delete().forPath(numPath);
    } catch (KeeperException.NoNodeException ex) {
      // This is OK, if some other node beat this operation,
      // it's because this operation was already done
    }
  }

  public void await() throws Exception {
    latch.waitOnBarrier();
  }

  public boolean await(long timeout, TimeUnit unit) throws Exception {
    return latch.waitOnBarrier(timeout, unit);
  }

  public void countDown() {
    countDown.run();
  }

  public int getCount() throws Exception {
    int remoteCount = 0;
    if (!hasZeroNode()) {
      // Once the zero node exists the counter node is gone, so 0 is returned without reading it.
      remoteCount = atomicCount.get().postValue();
    }
    return remoteCount;
  }

}
