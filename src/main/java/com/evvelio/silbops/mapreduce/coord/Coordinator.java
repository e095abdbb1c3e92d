/*
 * Wraps a Curator client so callers can read and create ZooKeeper nodes and build distributed
 * synchronisation objects on it. The read and create helpers rethrow any exception from Curator as
 * an IOError. countDownLatch is the exception: it logs failures instead. getSliceData puts
 * together a slice description from three sources: the operator type parsed from the path, the
 * number after "/slice-", and the "ip" and "port" child nodes. Those children are decoded as UTF-8
 * text and as a 4-byte big-endian int.
 */
package com.evvelio.silbops.mapreduce.coord;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.SliceData;
import com.evvelio.silbops.mapreduce.SliceImpl;
import com.evvelio.silbops.mapreduce.operators.OperatorType;

import java.io.IOError;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.barriers.DistributedDoubleBarrier;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class queries ZooKeeper (ZK) to retrieve the necessary information about
 * the application configuration in order to interact with the system slaves.
 *
 */
public class Coordinator {

  private static final Logger logger = LoggerFactory.getLogger(Coordinator.class);

  private CuratorFramework curator;

  public Coordinator(CuratorFramework curator) {
    // A null client fails here with NullPointerException rather than on the first ZooKeeper call.
    this.curator = Objects.requireNonNull(curator);
  }

  public DistributedCountDownLatch createLatch(String path, int count) {
    return new DistributedCountDownLatch(curator, path, count);
  }

  /**
   * The barrier and the latch live in separate child nodes of the given path, so one path holds
   * the whole phaser. parties sizes the barrier and count sets the latch's starting value.
   */
  public DistributedPhaser createPhaser(String path, int parties, int count) {
    // ZKPaths.makePath joins with a single slash, so "/job" becomes "/job/dbarrier".
    String barrierPath = ZKPaths.makePath(path, "/dbarrier");
    String latchPath = ZKPaths.makePath(path, "/dcdlatch");
    DistributedDoubleBarrier barrier = new DistributedDoubleBarrier(curator, barrierPath, parties);
    DistributedCountDownLatch latch = createLatch(latchPath, count);
    return new DistributedPhaser(curator, path, barrier, latch);
  }

  /**
   * Each call builds a fresh latch object. initialize must run first because countDown does
   * nothing until initialize installs the decrement. With participants 3 and three calls on one
   * path, the counter goes 3, 2, 1, 0, and the third call releases waiters. Any exception,
   * including one thrown from countDown, is only logged.
   */
  public void countDownLatch(String path, int participants) {
    DistributedCountDownLatch latch = createLatch(path, participants);
    try {
      latch.initialize();
      latch.countDown();
    } catch (Exception e) {
      // TODO can we do something?
      logger.error("Unable to count down latch on path: " + path, e);
    }
  }

  public List<String> getChildren(final String path) {
    try {
      // Exceptions thrown while building the call, not only by forPath, also end up as IOError.
      return curator.getChildren().forPath(path);
    } catch (Exception e) {
      throw new IOError(e);
    }
  }

  public Stat watchPath(String path, Watcher watcher) {
    try {
      return curator.checkExists().usingWatcher(watcher).forPath(path);
    } catch (Exception e) {
      throw new IOError(e);
    }
  }

  public String createPath(String path, byte[] data) {
    try {
      return curator.create().creatingParentsIfNeeded().forPath(path, data);
    } catch (Exception e) {
      throw new IOError(e);
    }
  }

  public SliceData getSliceData(final String slicePath) {
    OperatorType opType = OperatorType.getOperatorType(slicePath);
    // The text after "/slice-" must be a decimal number, and leading zeros are accepted:
    // "…/slice-005" yields 5. A path without "/slice-" throws ArrayIndexOutOfBoundsException.
    int sliceID = Integer.parseInt(slicePath.split("/slice-")[1]);
    Slice slice = new SliceImpl(opType, sliceID);
    String ip = getString(slicePath + "/ip");
    int port = getInteger(slicePath + "/port");
    return new SliceData(slice, opType, ip, port);
  }

  private String getString(String path) {
    // The ip node holds the host as raw UTF-8 bytes, with no length prefix.
    return new String(getData(path), StandardCharsets.UTF_8);
  }

  private int getInteger(String path) {
    // The bytes are read as a big-endian int, the ByteBuffer default, matching putInt on the
    // writer side: 6666 is stored as 00 00 1A 0A. More than four bytes overflow the buffer.
    return ByteBuffer.allocate(Integer.BYTES).put(getData(path)).getInt(0);
  }

  public byte[] getData(String path) {
    try {
      return this.curator.getData().forPath(path);
    } catch (Exception e) {
      throw new IOError(e);
    }
  }
}
