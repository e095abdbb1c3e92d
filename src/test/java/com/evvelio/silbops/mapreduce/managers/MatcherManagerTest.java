/*
 * Drives MatcherManager against mocks. setUp makes the exit-point instance list report three
 * children and has the factory return one mocked context for every request. Tests that need a
 * known matcher and subscription map call contextReset, which runs the manager's completion
 * callback so the mocked matcher and map replace the ones built in the constructor. The tests then
 * check that admin messages reach the context, and that data messages update the map and still
 * reach the matcher.
 */
package com.evvelio.silbops.mapreduce.managers;

import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.Command;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.message.MessageID;
import com.evvelio.silbops.mapreduce.operators.Matcher;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.scaling.ContextFactory;
import com.evvelio.silbops.mapreduce.scaling.ScalingContext;
import com.evvelio.silbops.mapreduce.scaling.ScalingState;
import com.evvelio.silbops.mapreduce.stream.Stream;
import com.evvelio.silbops.model.Subscription;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.assertj.core.api.BDDAssertions;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

public class MatcherManagerTest {
	
	@Mock
	private Coordinator client;
	@Mock
	private Stream output;
	@Mock
	private ContextFactory factory;
	@Mock
	private ScalingContext context;
	private MatcherManager matcherManager;
	private int exitPoint;
	
	private MatcherManager newInstance(Coordinator client, Stream output, ContextFactory factory){
		return new MatcherManager(client, output, factory);
	}
	
	/**
	 * Only size() is stubbed, which is all the constructor reads from the exit-point children.
	 */
	private List<String> mockListSize(int size) {
		@SuppressWarnings("unchecked")
		List<String> list = Mockito.mock(List.class);
		when(list.size()).thenReturn(size);
		return list;
	}
	
	@Before
	public void setUp() {
		MockitoAnnotations.initMocks(this);
		
		// Three exit points: the constructor builds its ExitPointSelector from this count.
		exitPoint = 3;
		String exitPath = Paths.EXIT_POINT + Paths.CURRENT;
		List<String> list = mockListSize(exitPoint);
		when(client.getChildren(exitPath)).thenReturn(list);
		
		// Every newInstance call returns the same mock, so after a context swap the manager and
		// its filters still hold this context and verifications on it keep counting.
		when(factory.newInstance(any(ScalingState.class), any(Runnable.class)))
				.thenReturn(context);
		
		matcherManager = newInstance(client, output, factory);
	}
	
	@Test
	public void shouldDelegateAdminMessagesToContext(){
		Slice slice = Mockito.mock(Slice.class);
		
		//Admin message to be delegated
		Message message1 = Mockito.mock(Message.class);
		when(message1.isAdmin()).thenReturn(true);
		// MATCHER layer, so isExitPointScaling is false and routing goes by event: filtered events
		// go through their AdminEventsFilter, and SCALE_END goes straight to the context because
		// toFilter lacks it.
		when(message1.get(Key.LAYER, OperatorType.class)).thenReturn(OperatorType.MATCHER);
		
		//Admin message of exit points scaling
		Message message2 = Mockito.mock(Message.class);
		when(message2.isAdmin()).thenReturn(true);
		when(message2.get(Key.LAYER, OperatorType.class)).thenReturn(OperatorType.EXIT_POINT);
		// processAdminEvent reads the event once per call, so the first process sees SCALE_OUT and
		// the second sees SCALE_IN; both are on the EXIT_POINT layer and bypass the filters.
		when(message2.get(Key.ADMIN_EVENT)).thenReturn(AdminEvent.SCALE_OUT).thenReturn(AdminEvent.SCALE_IN);
		
		//Delegated Admin messages
		EnumSet<AdminEvent> valid = EnumSet.of(AdminEvent.SCALE_IN, AdminEvent.SCALE_OUT, 
				AdminEvent.CHANGE_MATCHER_ON_EXIT_POINT, AdminEvent.CHANGE_MATCHER, AdminEvent.SCALE_END);
		
		// Stubs the access-point instance list with one element; the manager's own code reads only
		// the exit-point path.
		List<String> list = mockListSize(1);
		when(client.getChildren(Paths.ACCESS_POINT + Paths.CURRENT)).thenReturn(list);
		
		// The stub is replaced each round, so one mock message carries each of the five events in
		// turn.
		for (AdminEvent event : valid){
			when(message1.get(Key.ADMIN_EVENT)).thenReturn(event);
			matcherManager.process(slice,  message1);
		}

		//Exit point scale out, sent straight to the context
		matcherManager.process(slice,  message2);
		//Exit point scale in, sent straight to the context
		matcherManager.process(slice,  message2);
		
		//Check
		verify(context, times(valid.size())).handleAdminMessage(slice, message1);
		verify(context ,times(2)).handleAdminMessage(slice, message2);
	}
	
	@Test
	public void shouldAddFirstSubscription() {
		// The map returns null for this connection, so the manager creates a HashSet, puts it,
		// then adds the subscription; the captured set is that real set with one element.
		ConnectionID connID = Mockito.mock(ConnectionID.class);
		@SuppressWarnings("unchecked")
		Map<ConnectionID, Set<Subscription>> map = Mockito.mock(Map.class);
		subscriptionInterception(Command.SUBSCRIBE, connID, map, null);
		
		@SuppressWarnings({"unchecked", "rawtypes"})
		ArgumentCaptor<Set> captor = ArgumentCaptor.forClass(Set.class);
		verify(map).put(eq(connID), captor.capture());
		BDDAssertions.then(captor.getValue()).hasSize(1);
	}
	
	@Test
	public void shouldAddFollowingSubscriptions() {
		// An existing set comes back from get, so the subscription is added to it and no new entry
		// is put.
		@SuppressWarnings("unchecked")
		Set<Subscription> subSet = Mockito.mock(Set.class);
		subscriptionInterception(Command.SUBSCRIBE, Mockito.mock(ConnectionID.class), 
				Mockito.mock(Map.class), subSet);
		
		verify(subSet).add(isA(Subscription.class));
	}
	
	@Test
	public void shouldNotRemoveSubscription() {
		// UNSUBSCRIBE for a connection with no set: the lookup is the only map call, and nothing
		// is put or removed.
		ConnectionID connID = Mockito.mock(ConnectionID.class);
		@SuppressWarnings("unchecked")
		Map<ConnectionID, Set<Subscription>> map = Mockito.mock(Map.class);
		subscriptionInterception(Command.UNSUBSCRIBE, connID, map, null);
		
		verify(map).get(connID);
		verifyNoMoreInteractions(map);
	}
	
	@Test
	public void shouldNotRemoveNonEmptySubscriptionSet() {
		@SuppressWarnings("unchecked")
		Set<Subscription> subSet = Mockito.mock(Set.class);
		// A set still non-empty after removal keeps its map entry.
		when(subSet.isEmpty()).thenReturn(false);
		subscriptionInterception(Command.UNSUBSCRIBE, Mockito.mock(ConnectionID.class), 
				Mockito.mock(Map.class), subSet);
		
		verify(subSet).remove(isA(Subscription.class));
	}
	
	@Test
	public void shouldRemoveEmptySubsctiptionSet() {
		ConnectionID connID = Mockito.mock(ConnectionID.class);
		@SuppressWarnings("unchecked")
		Map<ConnectionID, Set<Subscription>> map = Mockito.mock(Map.class);
		
		@SuppressWarnings("unchecked")
		Set<Subscription> subSet = Mockito.mock(Set.class);
		// isEmpty reporting true after the removal makes the manager drop the connection's entry.
		when(subSet.isEmpty()).thenReturn(true);
		subscriptionInterception(Command.UNSUBSCRIBE, connID, map, subSet);
		
		verify(subSet).remove(isA(Subscription.class));
		verify(map).remove(connID);
	}
	
	/**
	 * Sends one subscription message with the given command; subSet is what the map returns for
	 * the connection, with null meaning none yet. Whatever the bookkeeping does, the matcher must
	 * still get the message.
	 */
	private void subscriptionInterception(Command command, ConnectionID connID, 
			Map<ConnectionID, Set<Subscription>> map, Set<Subscription> subSet) {
		Slice slice = Mockito.mock(Slice.class);
		Message message = createMessage(connID);
		when(message.get(Key.COMMAND, Command.class)).thenReturn(command);
		when(map.get(connID)).thenReturn(subSet);
		
		Matcher matcher = Mockito.mock(Matcher.class);
		// Must run before process so the manager holds the mocked map and matcher.
		contextReset(matcher, map);
		
		matcherManager.process(slice, message);
		
		verify(matcher).process(slice, message);
	}
	
	@Test
	public void shouldDropTheEntryOfADisconnectedConnection() {
		ConnectionID connID = Mockito.mock(ConnectionID.class);
		@SuppressWarnings("unchecked")
		Map<ConnectionID, Set<Subscription>> map = Mockito.mock(Map.class);
		Message message = createMessage(connID);
		when(message.containsKey(Key.SUBSCRIPTION)).thenReturn(false);
		when(message.containsKey(Key.CONNECTION)).thenReturn(true);
		contextReset(Mockito.mock(Matcher.class), map);
		matcherManager.process(Mockito.mock(Slice.class), message);
		verify(map).remove(connID);
	}
	
	@Test
	public void shouldNotInterceptnNotification() {
		@SuppressWarnings("unchecked")
		Map<ConnectionID, Set<Subscription>> map = Mockito.mock(Map.class);
		Slice slice = Mockito.mock(Slice.class);
		Message message = Mockito.mock(Message.class);
		Matcher matcher = Mockito.mock(Matcher.class);
		contextReset(matcher, map);
		
		matcherManager.process(slice, message);
		
		verify(matcher).process(slice, message);
		verifyZeroInteractions(map);
	}
	
	/**
	 * The stubbed matcher is a fresh mock, unlike the Matcher the constructor built, so
	 * changeScalingContext adopts the stubbed map. The verify relies on newInstance having run
	 * just once, in the constructor; running the callback calls it again, so a test can reset only
	 * once.
	 */
	private void contextReset(Matcher matcher, Map<ConnectionID, Set<Subscription>> map) {
		when(context.getSubscriptionMap()).thenReturn(map);
		when(context.getMatcher()).thenReturn(matcher);
		
		ArgumentCaptor<Runnable> captor = ArgumentCaptor.forClass(Runnable.class);
		verify(factory).newInstance(any(ScalingState.class), captor.capture());
		captor.getValue().run();
	}
	
	/**
	 * Builds a subscription message tied to connID; callers stub the command themselves.
	 */
	private Message createMessage(ConnectionID connID) {
		MessageID messageID = Mockito.mock(MessageID.class);
		when(messageID.getConnectionID()).thenReturn(connID);
		
		Message message = Mockito.mock(Message.class);
		when(message.containsKey(Key.SUBSCRIPTION)).thenReturn(true);
		when(message.getMessageID()).thenReturn(messageID);
		when(message.get(Key.SUBSCRIPTION, Subscription.class)).thenReturn(Mockito.mock(Subscription.class));
		return message;
	}
	
	/**
	 * setUp already built a manager; these only check that construction rejects each null
	 * argument.
	 */
	@Test(expected = NullPointerException.class)
	public void shouldNotAcceptNullCoordingator(){
		newInstance(null , output, factory);
	}
	
	@Test(expected = NullPointerException.class)
	public void shouldNotAcceptNullStream(){
		newInstance(client , null, factory);
	}
	
	@Test(expected = NullPointerException.class)
	public void shouldNOtAcceptNullContextFactory(){
		newInstance(client, output, null);
	}

}
