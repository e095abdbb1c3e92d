/*
 * Checks DistributedPhaser using a mocked Curator client, double barrier and count-down latch, so
 * no server is involved. The tests confirm that initialize and arrive delegate to the latch, and
 * that await enters the barrier first and consults the latch only when entry succeeds. They also
 * check that dispose issues one recursive delete of the phaser path and logs any failure except a
 * missing node, and that the constructor rejects each null argument. For the dispose tests, logged
 * events are captured through LoggerUtils.
 */
package com.evvelio.silbops.mapreduce.coord;

import static org.assertj.core.api.BDDAssertions.then;
import static org.mockito.Matchers.anyLong;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.evvelio.silbops.mapreduce.LoggerUtils;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.BackgroundVersionable;
import org.apache.curator.framework.api.DeleteBuilder;
import org.apache.curator.framework.recipes.barriers.DistributedDoubleBarrier;
import org.apache.zookeeper.KeeperException;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * @see DistributedPhaser
 */
public class DistributedPhaserTest {

    @Mock
    private CuratorFramework curator;
    @Mock
    private DistributedDoubleBarrier barrier;
    @Mock
    private DistributedCountDownLatch latch;
    private DistributedPhaser phaser;
    private String path;

    @Before
    public void setUp() throws Exception {
        MockitoAnnotations.initMocks(this);
        this.path = "/some/path";
        this.phaser = newInstance(curator, this.path, barrier, latch);
    }
    
    private DistributedPhaser newInstance(CuratorFramework client, String path,
            DistributedDoubleBarrier barrier, DistributedCountDownLatch latch){
        return new DistributedPhaser(client, path, barrier, latch);
    }

    @Test
    public void shouldNotCreateAnythingUntilInitialization() throws Exception {
        String newPath = this.path + "/other";
        newInstance(curator, newPath, barrier, latch);
        // Constructing a phaser must not call the client or the barrier; any interaction comes
        // only from later calls.
        verifyNoMoreInteractions(curator);
        verifyZeroInteractions(barrier);
    }

    @Test
    public void shouldInitializelatch() throws Exception {
        this.phaser.initialize();
        verify(this.latch).initialize();
    }

    @Test
    public void shouldCountDownOnArrive() {
        this.phaser.arrive();
        verify(this.latch).countDown();
    }

    @Test
    public void shouldDisposeAllState() throws Exception {
        // Prepare
        BackgroundVersionable bgVersion = mock(BackgroundVersionable.class);
        // The stubbed delete chain returns mocks so the test can verify that the recursive delete
        // reaches forPath with the phaser's own path.
        DeleteBuilder builder = mock(DeleteBuilder.class);
        when(curator.delete()).thenReturn(builder);
        when(builder.deletingChildrenIfNeeded()).thenReturn(bgVersion);
        // Run
        phaser.dispose();
        // Assert
        verify(bgVersion).forPath(this.path);
    }
    @Test
    public void shouldLogOnDisposeException(){
        mockCuratoDeleteWithException(new Exception("Mock"));
        // A generic failure from forPath must produce exactly one warning, and its message must
        // name the path.
        List<ILoggingEvent> list = LoggerUtils.listAppenderFor(DistributedPhaser.class);
        this.phaser.dispose();
        then(list).hasSize(1);
        then(list.get(0).getMessage()).contains("Unable to delete path").contains(this.path);
    }
    
    @Test
    public void shouldDisposeSilentlyIfNodeDoesntExist(){
        //Prepare
        mockCuratoDeleteWithException(new KeeperException.NoNodeException());
        // NoNodeException means the path is already gone, so dispose must log nothing.
        List<ILoggingEvent> list = LoggerUtils.listAppenderFor(DistributedPhaser.class);

        phaser.dispose();
        then(list).isEmpty();
    }
    
    /**
     * Stubs the delete chain so that forPath on the phaser path throws the given exception, which
     * drives the matching catch block in dispose.
     */
    private void mockCuratoDeleteWithException(Exception ex){
      //Prepare
        BackgroundVersionable bgVersion = mock(BackgroundVersionable.class);
        DeleteBuilder builder = mock(DeleteBuilder.class);
        when(curator.delete()).thenReturn(builder);
        when(builder.deletingChildrenIfNeeded()).thenReturn(bgVersion);
        // The stubbing call itself never throws; the try block exists only because forPath
        // declares a checked Exception.
        try {
            when(bgVersion.forPath(this.path)).thenThrow(ex);
        } catch (Exception e) {
            //Never here;
        }
    }

    @Test
    public void shouldAwait() throws Exception {
        // Run
        this.phaser.await();
        // Assert
        verify(this.barrier).enter(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        // The unstubbed barrier mock returns false from enter, so await stops there and the latch
        // is never awaited in either form.
        verify(this.latch, never()).await();
        verify(this.latch, never()).await(anyLong(), isA(TimeUnit.class));
    }

    /**
     * enter returns true for these exact arguments, while the unstubbed latch.await returns false;
     * the phaser must pass the same timeout on to the latch and return its false result.
     */
    @Test
    public void shouldAwaitWithTimeout() throws Exception {
        // Prepare
        when(this.barrier.enter(Long.MIN_VALUE, TimeUnit.DAYS)).thenReturn(true);
        // Run
        boolean result = this.phaser.await(Long.MIN_VALUE, TimeUnit.DAYS);
        // Assert
        then(result).isFalse();
        verify(this.latch).await(Long.MIN_VALUE, TimeUnit.DAYS);
    }

    @Test(timeout = 1000)
    public void shouldAwaitOtherProcesses() throws Exception {
        // Prepare
        final CountDownLatch localLatch = new CountDownLatch(1);
        // Both phasers share these mocks: enter always succeeds, latch.await blocks on localLatch,
        // and latch.countDown releases it, so the waiter thread stays blocked until the main
        // thread calls arrive.
        when(barrier.enter(anyLong(), isA(TimeUnit.class))).thenReturn(true);
        doAnswer(new Answer<Boolean>() {
            @Override
            public Boolean answer(InvocationOnMock invocation) throws Throwable {
                localLatch.await();
                return true;
            }
        }).when(latch).await(anyLong(), isA(TimeUnit.class));
        doAnswer(new Answer<Object>() {
            @Override
            public Object answer(InvocationOnMock invocation) throws Throwable {
                localLatch.countDown();
                return null;
            }
        }).when(latch).countDown();
        final DistributedPhaser waiter = newInstance(curator, path, barrier, latch);
        waiter.initialize();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    waiter.await();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
        // Run
        phaser.initialize();
        // arrive releases the waiting thread through the shared countDown answer; the check then
        // confirms that each of the two phasers initialized the latch once.
        phaser.arrive();
        // Assert
        verify(latch, times(2)).initialize();
    }

    /**
     * Each of the four constructor arguments is checked for null in a separate test.
     */
    @Test(expected=NullPointerException.class)
    public void shouldNotAcceptNullCurator(){
        newInstance(null, this.path, barrier, latch);
    }
    
    @Test(expected=NullPointerException.class)
    public void shouldNotAcceptNullPath(){
        newInstance(curator, null, barrier, latch);
    }
    @Test(expected=NullPointerException.class)
    public void shouldNotAcceptNullDistributedDoubleBarrier(){
        newInstance(curator, this.path, null, latch);        
    }
    
    @Test(expected=NullPointerException.class)
    public void shouldNotAcceptNullDistributedCountDownLatch(){
        newInstance(curator, this.path, barrier, null);        
    }
}
