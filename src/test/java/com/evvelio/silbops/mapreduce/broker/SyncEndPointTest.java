/*
 * Checks that SyncEndPoint holds the delegate's monitor during the delegate's sendMessage and
 * close, forwards the role queries, and rejects a null delegate. Lock ownership is tested two
 * ways: by recording Thread.holdsLock inside a stubbed call, and by having the stub wait on the
 * delegate, which only the monitor's owner can do.
 */
package com.evvelio.silbops.mapreduce.broker;

import com.evvelio.silbops.api.EndPointException;
import com.evvelio.silbops.apibroker.EndPoint;
import com.evvelio.silbops.msg.Message;

import org.junit.Before;
import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

import static org.assertj.core.api.Assertions.fail;
import static org.assertj.core.api.BDDAssertions.then;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

public class SyncEndPointTest {

    private EndPoint delegate;
    private EndPoint synch;
    /**
     * Result flag set by the stubs or by interruptThread; reset before each test.
     */
    private boolean hasLock;

    @Before
    public void setUp() {
        hasLock = false;
        delegate = mock(EndPoint.class);
        synch = new SyncEndPoint(delegate);
    }

    private Answer<Object> holdsLock() {
        return new Answer<Object>() {
            @Override
            public Object answer(InvocationOnMock invocation) throws Throwable {
                // Runs on the calling thread during the delegate call, so true means the wrapper
                // had taken the delegate's lock.
                hasLock = Thread.holdsLock(delegate);
                return null;
            }
        };
    }

    @Test
    public void shouldSynchronizeClose() {
        doAnswer(holdsLock()).when(delegate).close();
        synch.close();
        then(hasLock).isTrue();
    }

    @Test
    public void shouldSynchronizeSendMessage() throws EndPointException {
        doAnswer(holdsLock()).when(delegate).sendMessage(isA(Message.class));
        synch.sendMessage(mock(Message.class));
        then(hasLock).isTrue();
    }

    @Test
    public void shouldInterrupClose() {
        doAnswer(syncWait()).when(delegate).close();

        hasLock = interruptThread(new Runnable() {
            @Override
            public void run() {
                synch.close();
            }
        });
        then(hasLock).isTrue();
    }

    @Test
    public void shouldInterrupSendMessage() throws EndPointException {
        doAnswer(syncWait()).when(delegate).sendMessage(isA(Message.class));

        hasLock = interruptThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synch.sendMessage(mock(Message.class));
                } catch (EndPointException ex) {
                    fail("Shouldn't throws exception", ex);
                }
            }
        });
        then(hasLock).isTrue();
    }

    private Answer<Object> syncWait() {
        return new Answer<Object>() {
            @Override
            public Object answer(InvocationOnMock invocation) throws Throwable {
                // Object.wait throws IllegalMonitorStateException unless the thread owns the
                // delegate's monitor. With the interrupt flag already set, it throws
                // InterruptedException at once instead of blocking.
                delegate.wait();
                return null;
            }
        };
    }

    private boolean interruptThread(Runnable runnable) {
        try {
            // The runnable runs on this same thread, so setting the interrupt flag first keeps the
            // stubbed wait from blocking the test.
            Thread.currentThread().interrupt();
            runnable.run();
        } catch (IllegalMonitorStateException ex) {
            fail("Thread doesn't lock the right object.", ex);
        } catch (Exception ex) {
            // The mocked call rethrows what the answer throws, so the checked InterruptedException
            // arrives here. Getting it shows that wait was entered with the lock held.
            if (ex instanceof InterruptedException) {
                return true;
            } else {
                fail("Unexpected exception", ex);
            }
        }
        // No exception means wait was never reached, so the flag ends false.
        return false;
    }

    @Test
    public void shouldDelegateOtherMethods() {
        synch.isPublisher();
        synch.isRouter();
        synch.isSubscriber();

        verify(delegate).isPublisher();
        verify(delegate).isRouter();
        verify(delegate).isSubscriber();
    }

    @Test(expected = NullPointerException.class)
    public void shouldNotAcceptNullDelegate() {
        new SyncEndPoint(null);
    }
}
