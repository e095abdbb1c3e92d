/*
 * Tests the access point manager against a mocked coordinator, stream and messages: how it reacts
 * to admin events on each layer, and how it holds back and later releases subscriptions and
 * notifications during a matcher scale. The helpers build on each other. checkMatcherScale drives
 * the first step of a matcher scale, checkEnqueueing checks that one kind of message is held while
 * the other passes, and checkAccessPointChange goes on to the CHANGE_MATCHER_READY step. Sends are
 * verified with a timeout because the follow-up admin message is sent only after a distributed
 * latch has been awaited.
 */
package com.evvelio.silbops.mapreduce.managers;

import static com.evvelio.silbops.mapreduce.LoggerUtils.disableLogFor;
import static org.assertj.core.api.BDDAssertions.then;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.coord.DistributedCountDownLatch;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.selectors.Selector;
import com.evvelio.silbops.mapreduce.stream.Stream;
import com.evvelio.silbops.model.Subscription;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.mockito.AdditionalMatchers;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

public class AccessPointManagerTest {
    
    @Mock
    private Coordinator client;
    
    @Mock
    private Message message;
    
    @Mock
    private Slice slice;
    
    @Mock
    private Stream output;
    
    private AccessPointManager accessPointManager;
    
    /**
     * Current matcher count, returned as the size of /matcher/instances by the stub in setUp.
     */
    private int matchers;
    
    private AccessPointManager newInstance(Coordinator client, Slice slice, Stream output) {
        return new AccessPointManager(client, slice, output);
    }
    
    /**
     * Only size() is stubbed, so the manager can read a child count while any element access gets
     * Mockito's defaults.
     */
    private List<String> mockListSize(int size) {
        List<String> list = mock(List.class);
        when(list.size()).thenReturn(size);
        return list;
    }
    
    @Before
    public void setUp() {
        MockitoAnnotations.initMocks(this);
        
        matchers = 3;
        String path = "/matcher/instances";
        List<String> list = mockListSize(matchers);
        when(client.getChildren(path)).thenReturn(list);
        
        accessPointManager = newInstance(client, slice, output);
    }
    
    private void mockAdminMsg(AdminEvent event,
            OperatorType opType) {
        when(message.isAdmin()).thenReturn(true);
        when(message.get(Key.ADMIN_EVENT, AdminEvent.class)).thenReturn(event);
        when(message.get(Key.LAYER, OperatorType.class)).thenReturn(opType);
    }
    
    /**
     * Sends one SCALE_IN or SCALE_OUT admin message for the matcher layer and checks three things:
     * the message is broadcast once per matcher slot, the larger of the old and new counts; the
     * total send count matches times; and the follow-up CHANGE_MATCHER_READY goes to the manager's
     * own slice after the latch.
     */
    private void checkMatcherScale(AdminEvent event, int newMatchers, int times) throws Exception {
        mockAdminMsg(event, OperatorType.MATCHER);
        
        // Putting a selector returns the same mock, so anything the manager does with the result
        // of put still acts on this message.
        when(message.put(eq(Key.MATCHER_SELECTOR), isA(Selector.class)))
                .thenReturn(message);
        when(message.put(eq(Key.NEW_MATCHER_SELECTOR), isA(Selector.class)))
                .thenReturn(message);
        List<String> list = mockListSize(newMatchers);
        String path = "/matcher/newinstances";
        when(client.getChildren(path)).thenReturn(list);
        
        // The latch is only returned for a count equal to the larger of the old and new matcher
        // counts: with 3 current and 1 new matcher, that is 3.
        DistributedCountDownLatch latch = createLatchMock(Math.max(matchers, newMatchers));
        accessPointManager.process(slice, message);
        
        // times covers every send: the broadcast copies plus the one follow-up, e.g. 3 + 1 = 4
        // when scaling in from 3 matchers to 1.
        verifyWithTimeout(times);
        verify(output, times(Math.max(matchers, newMatchers)))
                .send(isA(Slice.class), eq(message));
        
        checkWaiterLatch(latch, AdminEvent.CHANGE_MATCHER_READY);
    }

    /**
     * Requires exactly one send to the manager's own slice, a latch that went through initialize,
     * await and dispose, and a sent message that is an admin message carrying the expected event.
     */
    private void checkWaiterLatch(DistributedCountDownLatch latch,
            AdminEvent event) throws Exception {
        ArgumentCaptor<Message> captor = ArgumentCaptor.forClass(Message.class);
        verify(output).send(eq(slice), captor.capture());
        verify(latch).initialize();
        verify(latch).await();
        verify(latch).dispose();
        Message nextAdminMessage = captor.getValue();
        then(nextAdminMessage.isAdmin()).isTrue();
        then(nextAdminMessage.get(Key.ADMIN_EVENT)).isEqualTo(event);
    }

    private void verifyWithTimeout(int times) {
        // Mockito's timeout keeps checking for up to 1000 ms, so sends made after process has
        // returned are still counted.
        verify(output, timeout(1000).times(times))
                .send(isA(Slice.class), isA(Message.class));
    }

    /**
     * Only createLatch with this exact path and count returns the mock; any other count gets
     * Mockito's default null.
     */
    private DistributedCountDownLatch createLatchMock(int count) {
        String path = "/accesspoint/barrier";
        DistributedCountDownLatch latch = mock(DistributedCountDownLatch.class);
        when(client.createLatch(path, count)).thenReturn(latch);
        return latch;
    }
    
    /**
     * Sends the held message kind first and the other kind second, then checks that only the
     * second was passed to the stream. The held message is returned so later steps can check that
     * it is released.
     */
    private Message checkEnqueueing(Key toEnqueue) {
        // Example: toEnqueue SUBSCRIPTION makes other NOTIFICATION, so a subscription is held
        // while a notification passes through.
        Key other = Key.NOTIFICATION.equals(toEnqueue) ? Key.SUBSCRIPTION : Key.NOTIFICATION;
        Message otherMessage = mock(Message.class);
        Message messageToEnqueue = mock(Message.class);
        when(otherMessage.containsKey(other)).thenReturn(true);
        when(messageToEnqueue.containsKey(toEnqueue)).thenReturn(true);
        // Only the message carrying the subscription key is given a Subscription to return.
        Message toAddSub = Key.NOTIFICATION.equals(toEnqueue) ? otherMessage : messageToEnqueue;
        when(toAddSub.get(Key.SUBSCRIPTION)).thenReturn(mock(Subscription.class));
        
        accessPointManager.process(slice, messageToEnqueue);
        accessPointManager.process(slice, otherMessage);
        verify(output, never()).send(isA(Slice.class), eq(messageToEnqueue));
        verify(output).send(isA(Slice.class), eq(otherMessage));
        
        return messageToEnqueue;
    }

    /**
     * Finishes a matcher scale up to the exit point update. The scale step expects one extra send,
     * and a subscription is held back. When CHANGE_MATCHER_READY then arrives, the test checks
     * four things: each old matcher gets the exit point change, each new matcher gets the matcher
     * change, the broadcast view switches once, and the held subscription is released.
     */
    private void checkAccessPointChange(AdminEvent event, int newMatchers) throws Exception {
        checkMatcherScale(event, newMatchers, Math.max(matchers, newMatchers) + 1);
        Message subscription = checkEnqueueing(Key.SUBSCRIPTION);
        
        // Clearing output's recorded sends makes the counts below cover only the
        // CHANGE_MATCHER_READY step.
        reset(output);
        
        int exitPoints = 2;
        List<String> list = mockListSize(exitPoints);
        String path = "/exitpoint/instances";
        when(client.getChildren(path)).thenReturn(list);
        
        DistributedCountDownLatch latch = createLatchMock(exitPoints);
        
        Message changeMEPoint = mock(Message.class);
        Message changeMatcher = mock(Message.class);
        // The shared message mock now reports CHANGE_MATCHER_READY. Each put of a new event
        // returns its own mock, so the two kinds of send can be counted apart.
        when(message.get(Key.ADMIN_EVENT, AdminEvent.class)).thenReturn(AdminEvent.CHANGE_MATCHER_READY);
        when(message.put(Key.ADMIN_EVENT, AdminEvent.CHANGE_MATCHER_ON_EXIT_POINT)).thenReturn(changeMEPoint);
        when(message.put(Key.ADMIN_EVENT, AdminEvent.CHANGE_MATCHER)).thenReturn(changeMatcher);
        
        accessPointManager.process(slice, message);

        // Example: 3 old and 6 new matchers give 3 + 6 + 2 = 11 sends, the extra two being the
        // released subscription and the follow-up to the own slice.
        verifyWithTimeout(matchers + newMatchers + 2);
        
        verify(output, times(matchers)).send(isA(Slice.class), eq(changeMEPoint));
        verify(output, times(newMatchers)).send(isA(Slice.class), eq(changeMatcher));
        verify(output).changeBroadcastView();
        verify(output).send(isA(Slice.class), eq(subscription));
        
        checkWaiterLatch(latch, AdminEvent.EXIT_POINT_MATCHER_UPDATED);
    }
    
    @Test
    public void shouldLogExceptionInWaiter() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        // Every appended event also counts the latch down, so the test can wait for a log entry
        // that may arrive after process returns.
        ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>() {
            protected void append(ILoggingEvent e) {
                super.append(e);
                latch.countDown();
            };
        };
        
        Logger logger = disableLogFor(AccessPointManager.class);
        appender.setContext(logger.getLoggerContext());
        appender.start();

        logger.addAppender(appender);
        // Turning additivity off keeps the events away from parent appenders, so the list holds
        // only this logger's entries.
        logger.setAdditive(false);

        mockAdminMsg(AdminEvent.SCALE_IN, OperatorType.MATCHER);
        List<String> list = mockListSize(matchers - 1);
        String path = "/matcher/newinstances";
        when(client.getChildren(path)).thenReturn(list);
        when(message.put(isA(Key.class), isA(Selector.class))).thenReturn(message);

        DistributedCountDownLatch latchMock = createLatchMock(matchers);
        // A failing initialize must be logged exactly once rather than thrown out of process.
        doThrow(new Exception("Mocked")).when(latchMock).initialize();
        
        accessPointManager.process(slice, message);
        
        boolean isUnlocked = latch.await(1000, TimeUnit.SECONDS);
        then(isUnlocked).isTrue();
        then(appender.list).hasSize(1);
        then(appender.list.get(0).getMessage()).contains("Exception when awaiting unlock from ExitPoints");
    }
    
    @Test
    public void shouldScaleInMatcherLayer() throws Exception {
        // Scaling in from 3 matchers to 1 gives three broadcast copies plus one follow-up, so 4
        // sends.
        checkMatcherScale(AdminEvent.SCALE_IN, matchers - 2, 4);
        checkEnqueueing(Key.SUBSCRIPTION);
    }
    
    @Test
    public void shouldScaleOutMatcherLayer() throws Exception {
        // Scaling out from 3 matchers to 5 gives five copies plus one follow-up, so 6 sends.
        checkMatcherScale(AdminEvent.SCALE_OUT, matchers + 2, 6);
        checkEnqueueing(Key.SUBSCRIPTION);
    }
    
    @Test
    public void shouldScaleInAccessPointLayer() throws Exception {
        int accessPoints = 3;
        mockAdminMsg(AdminEvent.SCALE_IN, OperatorType.ACCESS_POINT);
        List<String> list = mockListSize(accessPoints);
        String path = "/accesspoint/instances";
        when(client.getChildren(path)).thenReturn(list);
        
        accessPointManager.process(slice, message);
        
        // A scale of the access point layer itself only counts down the scaling barrier, using the
        // 3 access points.
        verify(client).countDownLatch("/scaling/barrier", accessPoints);
    }
    
    @Test
    public void shouldChangeAccessPointSelector() throws Exception {
        checkAccessPointChange(AdminEvent.SCALE_OUT, matchers + 3);
        checkEnqueueing(Key.NOTIFICATION);
    }
    
    @Test
    public void shouldFlushNotificationOnScaleOut() throws Exception {
        checkAccessPointChange(AdminEvent.SCALE_OUT, matchers + 3);
        Message notification = checkEnqueueing(Key.NOTIFICATION);
        
        // Resetting the client drops every earlier stub, so only the access point count is stubbed
        // again.
        reset(output, client);
        
        int accessPoints = 3;
        mockLatch(accessPoints);
        
        // EXIT_POINT_MATCHER_UPDATED completes the change; after a scale out the held notification
        // must be sent on.
        when(message.get(Key.ADMIN_EVENT, AdminEvent.class)).thenReturn(AdminEvent.EXIT_POINT_MATCHER_UPDATED);
        accessPointManager.process(slice, message);
        
        verify(output).send(isA(Slice.class), eq(notification));
        verify(client).countDownLatch("/scaling/barrier", accessPoints);
    }
    
    @Test
    public void shouldNotFlushNotificationOnScaleIn() throws Exception {
        checkAccessPointChange(AdminEvent.SCALE_IN, matchers - 1);
        
        reset(output, client);
        
        int accessPoints = 3;
        mockLatch(accessPoints);
        
        when(message.get(Key.ADMIN_EVENT, AdminEvent.class)).thenReturn(AdminEvent.EXIT_POINT_MATCHER_UPDATED);
        accessPointManager.process(slice, message);
        
        // After a scale in nothing is sent at all, though the scaling barrier is still counted
        // down.
        verifyZeroInteractions(output);
        verify(client).countDownLatch("/scaling/barrier", accessPoints);
    }

    /**
     * Despite the name, this only stubs the access point count that the scaling barrier countdown
     * is expected to use.
     */
    private void mockLatch(int accessPoints) {
        List<String> list = mockListSize(accessPoints);
        String path = "/accesspoint/instances";
        when(client.getChildren(path)).thenReturn(list);
    }
    
    @Test
    public void shouldBroadcastScaleEndMessage() {
        mockAdminMsg(AdminEvent.SCALE_END, OperatorType.MATCHER);
        accessPointManager.process(slice, message);
        verify(output).send(isA(Slice.class), eq(message));
    }
    
    @Test
    public void shouldForwardScaleInOnExitPoint() {
        shouldForwardScaleExitPoint(AdminEvent.SCALE_IN);
    }
    
    @Test
    public void shouldForwardScaleOutOnExitPoint() {
        shouldForwardScaleExitPoint(AdminEvent.SCALE_OUT);
    }

    @Test
    public void shouldNotForwardOtherEvents() {
        // On the exit point layer only SCALE_IN and SCALE_OUT are forwarded in these tests; other
        // events produce no send.
        mockAdminMsg(AdminEvent.ADD_MATCHER_STATE, OperatorType.EXIT_POINT);
        accessPointManager.process(slice, message);
        verifyZeroInteractions(output);
    }
    
    private void shouldForwardScaleExitPoint(AdminEvent event) {
        mockAdminMsg(event, OperatorType.EXIT_POINT);
        accessPointManager.process(slice, message);
        verify(output).send(isA(Slice.class), eq(message));
    }
    
    @Test
    public void shouldIgnoreAdminMsgWithAccessPointOperatorType() {
        // No event is stubbed, so it reads as null; the ACCESS_POINT layer alone must make the
        // manager ignore the message.
        when(message.isAdmin()).thenReturn(true);
        when(message.get(Key.LAYER, OperatorType.class))
                .thenReturn(OperatorType.ACCESS_POINT);
        accessPointManager.process(slice, message);
        verifyZeroInteractions(output);
    }
    
    @Test
    public void shouldDelegateNormalMessagesToOperator() {
        when(message.containsKey(Key.NOTIFICATION)).thenReturn(true);
        accessPointManager.process(slice, message);
        // A plain notification must go to some slice other than the manager's own.
        verify(output).send(AdditionalMatchers.not(eq(slice)), eq(message));
    }
    
    @Test(expected=IllegalArgumentException.class)
    public void shouldThrowExceptionWithWrongEventType() {
        // ADD_MATCHER_STATE for the matcher layer must be rejected rather than ignored.
        mockAdminMsg(AdminEvent.ADD_MATCHER_STATE, OperatorType.MATCHER);
        accessPointManager.process(slice, message);
    }
    
    @Test(expected=NullPointerException.class)
    public void shouldNotAcceptNullCoordinator() {
        newInstance(null, slice, output);
    }
    
    @Test(expected=NullPointerException.class)
    public void shouldNotAcceptNullSlice() {
        newInstance(client, null, output);
    }
    
    @Test(expected=NullPointerException.class)
    public void shouldNotAcceptNullStream() {
        newInstance(client, slice, null);
    }
}
