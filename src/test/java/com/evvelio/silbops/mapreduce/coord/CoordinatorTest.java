/*
 * Unit tests for Coordinator that run against a Mockito mock of CuratorFramework, with no
 * ZooKeeper server. Each ZooKeeper test stubs Curator's fluent builder chain (create, checkExists,
 * getChildren or getData) down to forPath. It then checks either that forPath's result comes back
 * unchanged or that a thrown exception surfaces as IOError. The latch tests take another route: a
 * spy replaces createLatch with a mocked latch, so countDownLatch can be checked for call order
 * and error logging. setUp rebuilds the mock and Coordinator before every test, so stubbings never
 * carry over.
 */
package com.evvelio.silbops.mapreduce.coord;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.BDDAssertions.then;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.evvelio.silbops.mapreduce.LoggerUtils;
import com.evvelio.silbops.mapreduce.SliceData;
import com.evvelio.silbops.mapreduce.SliceImpl;
import com.evvelio.silbops.mapreduce.operators.OperatorType;

import java.io.IOError;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.BackgroundPathable;
import org.apache.curator.framework.api.CreateBuilder;
import org.apache.curator.framework.api.ExistsBuilder;
import org.apache.curator.framework.api.GetChildrenBuilder;
import org.apache.curator.framework.api.GetDataBuilder;
import org.apache.curator.framework.api.ProtectACLCreateModePathAndBytesable;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class CoordinatorTest {

  private CuratorFramework curator;
  private int parties;
  private String path;
  private Coordinator coordinator;

  @Before
  public void setUp() {
    curator = mock(CuratorFramework.class);
    parties = 4;
    path = "/path";
    coordinator = new Coordinator(curator);
  }

  @Test(expected = NullPointerException.class)
  public void shouldNotAcceptNullValue() {
    // Guards the requireNonNull check in the constructor.
    new Coordinator(null);
  }

  @Test
  public void shouldReturnDistributedCountDownLatch() {
    // Two calls with identical arguments must still give two distinct objects; checkNewInstances
    // compares identity, not equality.
    DistributedCountDownLatch latch1 = coordinator.createLatch(path, parties);
    DistributedCountDownLatch latch2 = coordinator.createLatch(path, parties);
    checkNewInstances(latch1, latch2);
  }

  @Test
  public void shouldReturnDistributedPhaser() {
    // Same check for the phaser factory; parties is used both as the barrier size and as the latch
    // count.
    DistributedPhaser phaser1 = coordinator.createPhaser(path, parties, parties);
    DistributedPhaser phaser2 = coordinator.createPhaser(path, parties, parties);
    checkNewInstances(phaser1, phaser2);
  }

  @Test
  public void shouldCreateAndCoundDownLatch() throws Exception {
    // A mocked latch records calls, so both verify steps confirm countDownLatch calls initialize
    // and then countDown on the object createLatch returned.
    DistributedCountDownLatch latch = mock(DistributedCountDownLatch.class);
    Coordinator spy = mockLatch(latch);
    spy.countDownLatch(path, parties);
    verify(latch).initialize();
    verify(latch).countDown();
  }

  @Test
  public void shouldLogExceptionFromDistributedCountDownLatch() throws Exception {
    List<ILoggingEvent> list = LoggerUtils.listAppenderFor(Coordinator.class);
    DistributedCountDownLatch latch = mock(DistributedCountDownLatch.class);
    // initialize throws a checked Exception, so countDown is never reached, and the catch in
    // countDownLatch must log instead of propagating.
    doThrow(new Exception("Mocked")).when(latch).initialize();
    Coordinator spy = mockLatch(latch);
    spy.countDownLatch(path, parties);
    // Exactly one event is expected: the single error line written by countDownLatch.
    then(list.size()).isEqualTo(1);
    then(list.get(0).getFormattedMessage()).startsWith("Unable to count down latch");
  }

  /**
   * doReturn stubs the spy without running the real createLatch during stubbing. The stub matches
   * only this exact path and parties pair, which countDownLatch passes straight through.
   */
  private Coordinator mockLatch(DistributedCountDownLatch latch) {
    Coordinator spy = Mockito.spy(coordinator);
    doReturn(latch).when(spy).createLatch(path, parties);
    return spy;
  }

  @Test
  public void shouldCreatePath() throws Exception {
    // An empty array is enough, because the mock matches it by reference in the forPath stub.
    byte[] data = new byte[] {};
    ProtectACLCreateModePathAndBytesable<String> pACLPath = mockPathCreation();
    when(pACLPath.forPath(path, data)).thenReturn(path);
    String result = coordinator.createPath(path, data);
    then(result).isEqualTo(path);
  }

  @Test(expected = IOError.class)
  public void shouldThrowExceptionIfNodeExist() throws Exception {
    byte[] data = new byte[] {};
    ProtectACLCreateModePathAndBytesable<String> pACLPath = mockPathCreation();
    // Any exception from forPath counts here, not just a node-exists error; createPath wraps it in
    // IOError.
    when(pACLPath.forPath(path, data)).thenThrow(new Exception("Mocked Exist."));
    coordinator.createPath(path, data);
  }

  /**
   * Stubs create() and then creatingParentsIfNeeded() to reach the returned mock. Callers must
   * still stub forPath on it, or it returns null.
   */
  private ProtectACLCreateModePathAndBytesable<String> mockPathCreation() {
    ProtectACLCreateModePathAndBytesable<String> pACLPath =
        mock(ProtectACLCreateModePathAndBytesable.class);
    @SuppressWarnings("unchecked")
    CreateBuilder builder = mock(CreateBuilder.class);
    when(curator.create()).thenReturn(builder);
    when(builder.creatingParentsIfNeeded()).thenReturn(pACLPath);
    return pACLPath;
  }

  @Test
  public void shouldRegisterWatcher() throws Exception {
    @SuppressWarnings("unchecked")
    BackgroundPathable<Stat> bgPath = mock(BackgroundPathable.class);
    ExistsBuilder builder = mock(ExistsBuilder.class);
    Watcher watcher = mock(Watcher.class);
    Stat mStat = mock(Stat.class);
    when(curator.checkExists()).thenReturn(builder);
    when(builder.usingWatcher(watcher)).thenReturn(bgPath);
    // The Stat returned by the mock must reach the caller unchanged, and forPath must be called
    // with the watched path.
    when(bgPath.forPath(path)).thenReturn(mStat);
    Stat stat = coordinator.watchPath(path, watcher);
    verify(bgPath).forPath(path);
    then(stat).isEqualTo(mStat);
  }

  @Test(expected = IOError.class)
  public void shouldCatchExceptionAndThrowError() throws Exception {
    Watcher watcher = mock(Watcher.class);
    ExistsBuilder builder = mock(ExistsBuilder.class);
    @SuppressWarnings("unchecked")
    BackgroundPathable<Stat> bgPath = mock(BackgroundPathable.class);
    when(curator.checkExists()).thenReturn(builder);
    when(builder.usingWatcher(watcher)).thenReturn(bgPath);
    // An exception from forPath after the watcher is attached must also turn into IOError.
    when(bgPath.forPath(path)).thenThrow(new Exception("Mocked"));
    coordinator.watchPath(path, watcher);
  }

  @SuppressWarnings("unchecked")
  @Test
  public void shouldReturnChildren() throws Exception {
    // The same list instance is returned by the mock, so equality here also means it was passed
    // through.
    List<String> list = new ArrayList<String>();
    GetChildrenBuilder builder = mock(GetChildrenBuilder.class);
    when(curator.getChildren()).thenReturn(builder);
    when(builder.forPath(path)).thenReturn(list);
    List<String> result = coordinator.getChildren(path);
    assertThat(result).isEqualTo(list);
  }

  @Test
  public void shouldReturnData() throws Exception {
    // getData must hand back the exact bytes from forPath, with no decoding.
    byte[] bytes = new byte[] {};
    GetDataBuilder dataBuilder = mock(GetDataBuilder.class);
    when(curator.getData()).thenReturn(dataBuilder);
    when(dataBuilder.forPath(path)).thenReturn(bytes);
    then(coordinator.getData(path)).isEqualTo(bytes);
  }

  @Test(expected = IOError.class)
  public void shouldThrowIOErrorWhenreturningData() throws Exception {
    GetDataBuilder dataBuilder = mock(GetDataBuilder.class);
    when(curator.getData()).thenReturn(dataBuilder);
    when(dataBuilder.forPath(path)).thenThrow(new Exception("Mock"));
    coordinator.getData(path);
  }

  @Test
  public void shouldReturnSliceData() throws Exception {
    // The test encodes the node layout getSliceData expects, then checks every decoded field.
    OperatorType opType = OperatorType.EXIT_POINT;
    String ip = "192.168.1.5";
    int port = 6666;
    int sliceID = 5;
    // The port is written as four big-endian bytes (6666 becomes 00 00 1A 0A), the form getInteger
    // decodes.
    byte[] bytePort = ByteBuffer.allocate(Integer.BYTES).putInt(port).array();
    // With "00" + 5 the path ends in "/slice-005", which must parse back to slice id 5. The path
    // also relies on OperatorType.getOperatorType mapping it back to EXIT_POINT.
    final String instancePath = opType.getPath() + "/slice-" + "00" + sliceID;
    GetDataBuilder builder = mock(GetDataBuilder.class);
    when(curator.getData()).thenReturn(builder);
    when(builder.forPath(instancePath + "/ip")).thenReturn(ip.getBytes(StandardCharsets.UTF_8));
    when(builder.forPath(instancePath + "/port")).thenReturn(bytePort);
    SliceData sliceData = coordinator.getSliceData(instancePath);
    then(sliceData).isNotNull();
    then(sliceData.getHost()).isEqualTo(ip);
    then(sliceData.getPort()).isEqualTo(port);
    then(sliceData.getOperatorType()).isEqualTo(opType);
    // The expected slice is built from the same type and id, so SliceImpl equality must cover
    // both.
    then(sliceData.getSlice()).isEqualTo(new SliceImpl(opType, sliceID));
  }

  @Test(expected = IOError.class)
  public void shouldThrowErrorIfCantReadPath() throws Exception {
    // Here getChildren() itself throws an unchecked exception before forPath. The catch in
    // Coordinator still converts it to IOError.
    when(curator.getChildren()).thenThrow(new RuntimeException("Moked"));
    coordinator.getChildren(path);
  }

  /**
   * isNotSameAs checks identity, so two equal but separate objects pass.
   */
  private <T> void checkNewInstances(T first, T second) {
    assertThat(first).isNotNull();
    assertThat(second).isNotNull();
    assertThat(first).isNotSameAs(second);
  }

}
