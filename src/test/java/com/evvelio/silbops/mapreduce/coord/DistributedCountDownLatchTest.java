/*
 * Exercises DistributedCountDownLatch against a live server reached through the inherited curator
 * client. Each test starts from a latch of count 5 that setUp has already initialized at
 * /some/barrier/path, so its number and barrier child nodes exist before the test body runs. The
 * tests pin down the node layout under the latch path, how initialize behaves when nodes already
 * exist, counting and its floor at zero, blocking and timeouts in await, and the failure seen once
 * the server is gone. Several tests run extra instances on the same path in other threads, each
 * acting as a separate party.
 */
package com.evvelio.silbops.mapreduce.coord;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.BackgroundVersionable;
import org.apache.curator.framework.api.DeleteBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Stopwatch;

/**
 * @see DistributedCountDownLatch
 */
public class DistributedCountDownLatchTest extends CuratorTestServer {

	private int count;
	private String path;
	private String numPath;
	private String zeroPath;
	private String barrierPath;
	private DistributedCountDownLatch latch;

	@Rule
	public Stopwatch stopWatch = new Stopwatch() {
	};

	@Before
	public void setUp() throws Exception {
		this.count = 5;
		this.path = "/some/barrier/path";
		// These child names match the nodes the latch is expected to create under its path, so the
		// assertions can read the latch's stored state directly.
		this.numPath = this.path
		        + "/#~num";
		this.barrierPath = this.path
		        + "/#~barrier";
		this.zeroPath = this.path
		        + "/#~zero";
		// Because initialization happens here, every test that uses this latch sees count 5 stored
		// on the server unless it builds its own instance.
		latch = newInstance(curator, path, count);
		latch.initialize();
	}
	
	private DistributedCountDownLatch newInstance(CuratorFramework curator, String path, int count){
	    return new DistributedCountDownLatch(curator, path, count);
	}

	@Test(expected = NullPointerException.class)
	public void shouldNotAcceptNullPath() {
		newInstance(curator, null, count);
	}

	@Test(expected = NullPointerException.class)
	public void shouldNotAcceptNullCuratorFramework() {
		newInstance(null, path, count);
	}

	@Test(expected = IllegalArgumentException.class)
	public void shouldNotAcceptNegativeCount() {
		newInstance(curator, path, -1);
	}

	@Test
	public void shouldCreateBarrierAndNumberNodesWhenInitialized() throws Exception {
		assertThat(curator.checkExists().forPath(path)).isNotNull();
		assertThat(curator.checkExists().forPath(this.numPath)).isNotNull();
		assertThat(curator.checkExists().forPath(this.barrierPath)).isNotNull();
	}

	@Test
	public void initializeShouldNotModifyAlreadyCreatedNode() throws Exception {
		// Prepare
		byte[] value = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(count + 5).array();
		// The 4-byte big-endian encoding of 10 (count + 5) replaces the stored count; setUp
		// already initialized this path, so the second initialize must leave exactly these bytes
		// in place.
		curator.setData().forPath(this.numPath, value);
		// Run
		latch.initialize();
		// Assert
		assertThat(curator.getData().forPath(this.numPath)).isEqualTo(value);
	}

	@Test
	public void initializeShouldNotCreateAnyNodeIfFoundZeroPath() throws Exception {
		// Prepare
		String tempPath = "/my/temp/path";
		// A zero node that already exists marks the latch as released, so initialize must add
		// neither the number node nor the barrier node beside it.
		curator.create().creatingParentsIfNeeded().forPath(tempPath + "/#~zero");
		// Run
		newInstance(curator, tempPath, count)
				.initialize();
		// Assert
		List<String> childList = curator.getChildren().forPath(tempPath);
		assertThat(childList).containsOnly("#~zero");
	}
	
	@Test
	public void shouldDisposeTheLatch() throws Exception{
	    //Prepare
	    CuratorFramework curator = mock(CuratorFramework.class);
	    // Mocking the delete().deletingChildrenIfNeeded() chain lets the test check, without a
	    // server, that dispose removes the whole latch path in one recursive delete.
	    DeleteBuilder builder = mock(DeleteBuilder.class);
	    BackgroundVersionable backgroundVers = mock(BackgroundVersionable.class);
	    when(curator.delete()).thenReturn(builder);
	    when(builder.deletingChildrenIfNeeded()).thenReturn(backgroundVers);
	    //Run
	    this.latch = newInstance(curator, this.path, count);
	    this.latch.dispose();
	    //Assert
	    verify(backgroundVers).forPath(this.path);
	}

	/**
	 * With the zero node present, getCount reports 0 even though a count of 5 is still stored, and
	 * countDown must not change that.
	 */
	@Test
	public void shouldNotCoundDownIfFoundZeroPath() throws Exception {
		// Prepare
		curator.create().creatingParentsIfNeeded().forPath(this.zeroPath);
		// Run
		latch.countDown();
		// Assert
		assertThat(latch.getCount()).isZero();
	}

	@Test(timeout = 1000)
	public void shouldNotBlockIfBarrierNodeIsMissing() throws Exception {
		// The /other path was never initialized, so await must return within the one-second limit
		// instead of waiting on a barrier node that does not exist.
		newInstance(curator, this.path+"/other", count).await();
	}

	@Test(timeout = 1000)
	public void shouldAwaitUntilTimeout() throws Exception {
		int delay = 100;
		// No one counts down, so with count 5 the timed await can only return after the 100 ms
		// timeout, which the Stopwatch rule then measures.
		latch.await(delay, TimeUnit.MILLISECONDS);
		long elapsed = stopWatch.runtime(TimeUnit.MILLISECONDS);
		assertThat(elapsed).isGreaterThanOrEqualTo(delay);
	}

	@Test
	public void shouldReturnZeroIfNotInitialized() throws Exception {
		DistributedCountDownLatch latch = newInstance(curator, this.path+"/other", this.count);
		assertThat(latch.getCount()).isZero();
	}

	@Test
	public void shouldReturnCurrentCount() throws Exception {
		assertThat(latch.getCount()).isEqualTo(this.count);
	}

	@Test
	public void shouldCountDown() throws Exception {
		latch.countDown();
		assertThat(latch.getCount()).isEqualTo(this.count - 1);
	}

	/**
	 * Seven countDown calls on a count of 5 must leave the count at 0, not at -2.
	 */
	@Test
	public void shouldNotCountDownBelowZero() throws Exception {
		// Run
		for (int i = 0; i < this.count + 2; i++) {
			latch.countDown();
		}
		// Assert
		assertThat(latch.getCount()).isZero();
	}

	/**
	 * After the base class stops the server, getCount must report the lost connection as an
	 * IllegalStateException.
	 */
	@Test(expected = IllegalStateException.class)
	public void shouldThrowExceptionIfCantReachServer() throws Exception {
		// Prepare
		serverTeardown();
		// Run
		latch.getCount();
	}

	@Test(timeout = 1000)
	public void shouldAwaitUntilCountIsZero() throws Exception {
		// Prepare
		final int delay = 100;
		// The background thread sleeps 100 ms and then counts down all 5 times, so await on the
		// test thread must block for at least that long.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(delay);
					for (int i = 0; i < count; i++) {
						latch.countDown();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		// Run
		latch.await();
		// Assert
		long elapsed = stopWatch.runtime(TimeUnit.MILLISECONDS);
		assertThat(elapsed).isGreaterThanOrEqualTo(delay);
	}
	
	@Test(timeout=1000)
	public void shouldSetZeroPathWhenUnlock() throws Exception{
	    final CountDownLatch exitlatch = new CountDownLatch(count);
	    // Each pass starts a waiter with its own latch instance on the same path and then counts
	    // the shared latch down once. After the fifth count the waiters are released, and the
	    // latch must leave only the zero node behind.
	    for(int i = 0; i<count;i++){
	        createThread(curator, this.path, count, exitlatch);
	        latch.countDown();
	    }
	    exitlatch.await();
	    List<String> childList = curator.getChildren().forPath(this.path);
	    assertThat(childList).containsOnly("#~zero");
	}
	
	@Test
	public void shouldOpenWhenTheLastCountDownRunsWhileInitializing() throws Exception {
	    DistributedCountDownLatch other = newInstance(curator, path + "/race", 1);
	    other.initialize();
	    // The spy calls other.countDown() before each real create, so the single count reaches
	    // zero while the latch under test is still creating its nodes; await must still open
	    // within a second, and the path must end up holding only the zero node.
	    CuratorFramework spy = spy(curator);
	    doAnswer(call -> {
	        other.countDown();
	        return call.callRealMethod();
	    }).when(spy).create();
	    latch = newInstance(spy, path + "/race", 1);
	    latch.initialize();
	    assertThat(latch.await(1, TimeUnit.SECONDS)).isTrue();
	    assertThat(curator.getChildren().forPath(path + "/race")).containsOnly("#~zero");
	}

	private void createThread(CuratorFramework client, String path, int number, CountDownLatch exitLatch){
	    DistributedCountDownLatch dlatch = newInstance(client, path, number);
        Waiter waiter = new Waiter(dlatch, exitLatch);
        new Thread(waiter).start();
	}

	/**
	 * Runs one party: it initializes, then awaits, and counts down the exit latch only on success.
	 * Any failure is printed instead, so the exit latch never reaches zero and the calling test
	 * hits its timeout.
	 */
	private static class Waiter implements Runnable {

	    final DistributedCountDownLatch distrlatch;
	    final CountDownLatch exitLatch;
        public Waiter(DistributedCountDownLatch distrlatch, CountDownLatch exitLatch){
            this.distrlatch = distrlatch;
            this.exitLatch = exitLatch;
        }
        @Override
        public void run() {
            try {
                distrlatch.initialize();
                distrlatch.await();
                exitLatch.countDown();
            } catch (Throwable e) {
               e.printStackTrace();
            }
        }
    }
}
