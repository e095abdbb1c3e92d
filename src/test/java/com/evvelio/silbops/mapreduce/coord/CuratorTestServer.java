/*
 * Test base class that starts an in-process ZooKeeper TestingServer and a connected Curator client
 * before each test, and closes both afterwards. Its helpers seed the node layout that Coordinator
 * reads: slice nodes with ip and port children, a /scaling node holding an event name, and moves
 * of slices between instance paths. A ZooKeeper error inside a helper becomes an AssertJ test
 * failure rather than a thrown exception. Subclasses use getCoordinator or the protected curator
 * field directly.
 */
package com.evvelio.silbops.mapreduce.coord;

import com.evvelio.silbops.mapreduce.LoggerUtils;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.operators.OperatorType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.transaction.CuratorTransaction;
import org.apache.curator.framework.api.transaction.CuratorTransactionFinal;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;
import org.assertj.core.api.Assertions;
import org.junit.After;
import org.junit.Before;

public class CuratorTestServer {

  protected TestingServer server;

  protected CuratorFramework curator;

  @Before
  public void serverSetup() throws Exception {
    // Silences ZooKeeper and Curator logging so server chatter does not flood test output.
    LoggerUtils.disableLogFor("org.apache.zookeeper");
    LoggerUtils.disableLogFor("org.apache.curator");
    server = new TestingServer();
    // Zero retries, so a failed ZooKeeper call surfaces at once instead of slowing the test.
    RetryPolicy retryPolicy = new RetryNTimes(0, 0);
    // Session timeout of 1000 ms and connection timeout of 100 ms.
    curator = CuratorFrameworkFactory.newClient(server.getConnectString(), 1000, 100, retryPolicy);
    curator.getConnectionStateListenable().addListener(new ConnectionStateListener() {
      @Override
      public void stateChanged(CuratorFramework client, ConnectionState newState) {}
    });
    curator.start();
    // Waits so tests start with a live session rather than racing the connection.
    curator.getZookeeperClient().blockUntilConnectedOrTimedOut();
  }

  @After
  public void serverTeardown() throws IOException {
    // The client is closed before the server, so it does not try to reconnect to a stopped server.
    curator.close();
    server.close();
  }

  public String getZKUrl() {
    return server.getConnectString();
  }

  public Coordinator getCoordinator() {
    return new Coordinator(curator);
  }

  /**
   * Slice ids are zero-padded to three digits, so 7 becomes "/slice-007". The full path is
   * opType.getPath() + pathType + that suffix. The port uses the same 4-byte big-endian form
   * Coordinator.getInteger reads.
   */
  public void createZKConfig(int sliceID, OperatorType opType, String pathType, String address,
      int port) {
    String slice = new StringBuilder("/slice-").append(String.format("%03d", sliceID)).toString();
    String instance = opType.getPath() + pathType;
    String slicePath = instance + slice;
    byte[] host = address.getBytes(StandardCharsets.UTF_8);
    byte[] portN = ByteBuffer.allocate(Integer.BYTES).putInt(port).array();
    try {
      // The instance node must exist first, because the transaction in createSlice does not create
      // parent nodes.
      ensurePath(instance);
      createSlice(slicePath, host, portN);
    } catch (Exception e) {
      Assertions.fail("Unable to create ZK configuration.", e);
    }
  }

  /**
   * An existing node is tolerated, so several slices can be added under the same instance.
   */
  private void ensurePath(String instance) throws Exception {
    try {
      curator.create().creatingParentContainersIfNeeded().forPath(instance);
    } catch (KeeperException.NodeExistsException e) {
      // Nothing to do.
    }
  }

  /**
   * One transaction creates the slice and its ip and port children together, or none of them. An
   * existing slice path makes the whole commit fail.
   */
  private void createSlice(String slicePath, byte[] host, byte[] port) throws Exception {
    curator.inTransaction().create().forPath(slicePath).and()
        .create().forPath(slicePath + "/ip", host).and()
        .create().forPath(slicePath + "/port", port).and().commit();
  }

  /**
   * The first call creates /scaling with the event name plus a child for the operator path. Later
   * calls only overwrite the event name, so a different opType adds no new child.
   */
  public void createScale(AdminEvent event, OperatorType opType) {
    byte[] eventName = event.name().getBytes(StandardCharsets.UTF_8);
    try {
      Stat stat = curator.checkExists().forPath("/scaling");
      CuratorTransaction trans = curator.inTransaction();
      CuratorTransactionFinal transFinal = null;
      if (stat == null) {
        transFinal =
            trans.create().forPath("/scaling", eventName).and()
                .create().forPath("/scaling" + opType.getPath()).and();
      } else {
        transFinal = trans.setData().forPath("/scaling", eventName).and();
      }
      transFinal.commit();
    } catch (Exception e) {
      Assertions.fail("Unable to create scaling configuration.", e);
    }
  }

  /**
   * Removes /scaling recursively; if it is absent, the delete throws and the test fails.
   */
  public void deleteScale() {
    try {
      curator.delete().deletingChildrenIfNeeded().forPath("/scaling");
    } catch (Exception e) {
      Assertions.fail("Unable to delete scaling configuration.", e);
    }
  }

  /**
   * Copies each slice under source to destination, reusing its ip and port bytes, then deletes the
   * source slice. A slice already present at destination is left as it is, but the source copy is
   * still deleted.
   */
  public void move(OperatorType opType, String source, String destination) {
    try {
      List<String> slices = curator.getChildren().forPath(opType.getPath() + source);
      String instanceDest = opType.getPath() + destination;
      ensurePath(instanceDest);
      for (String slice : slices) {
        String sliceSrc = opType.getPath() + source + "/" + slice;
        String sliceDest = instanceDest + "/" + slice;
        Stat stat = curator.checkExists().forPath(sliceDest);
        if (stat == null) {
          byte[] ip = curator.getData().forPath(sliceSrc + "/ip");
          byte[] port = curator.getData().forPath(sliceSrc + "/port");
          this.createSlice(sliceDest, ip, port);
        }
        deletePath(sliceSrc);
      }

    } catch (Exception e) {
      Assertions.fail("Unable to move nodes from " + source + " to " + destination, e);
    }
  }

  /**
   * Sets a one-time ZooKeeper existence watch. A null Stat means the node is absent, but the watch
   * is still registered and fires when the node is created.
   */
  public Stat addWatcher(String path, Watcher watcher) {
    Stat stat = null;
    try {
      stat = curator.checkExists().usingWatcher(watcher).forPath(path);
    } catch (Exception e) {
      Assertions.fail("Unable to register watcher for path: " + path, e);
    }
    return stat;
  }

  /**
   * Deletes the node and every descendant.
   */
  public void deletePath(String path) {
    try {
      curator.delete().deletingChildrenIfNeeded().forPath(path);
    } catch (Exception e) {
      Assertions.fail("Unable to delete path: " + path, e);
    }
  }

}
