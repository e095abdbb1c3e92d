package com.evvelio.silbops.mapreduce.managers;

import com.evvelio.silbops.mapreduce.ConnectionID;
import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.message.Command;
import com.evvelio.silbops.mapreduce.message.Key;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.operators.Matcher;
import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.scaling.ContextFactory;
import com.evvelio.silbops.mapreduce.scaling.ScalingContext;
import com.evvelio.silbops.mapreduce.scaling.ScalingState;
import com.evvelio.silbops.mapreduce.scaling.matcher.InitialState;
import com.evvelio.silbops.mapreduce.selectors.ExitPointSelector;
import com.evvelio.silbops.mapreduce.selectors.Selector;
import com.evvelio.silbops.mapreduce.stream.Stream;
import com.evvelio.silbops.model.Subscription;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class gives support for matcher layer scaling
 * The matcher manager filters the messages that arrive 
 * to the matcher with ScalingContexts and delegates any message that
 * is is not related with scaling. 
 */
public class MatcherManager implements Operator {

	private Stream output;
	private Coordinator client;
	private Selector selector;
	/**
	 * Shared by reference with every InitialState, so a set() here or in a state is seen by both.
	 */
	private AtomicReference<Operator> operator; //Operator that this manager includes
	private Map<ConnectionID, Set<Subscription>> subscriptionMap;
	private ScalingContext context;
	private ContextFactory factory;
	
	//Admin events listed in toFilter go through an AdminEventsFilter before reaching the context
	private final AdminEvent[] toFilter = { AdminEvent.SCALE_IN, AdminEvent.SCALE_OUT, AdminEvent.CHANGE_MATCHER, 
			AdminEvent.CHANGE_MATCHER_ON_EXIT_POINT };
	private Map<AdminEvent, AdminEventsFilter> messageFilterMap;
	
	
    /**
     * Constructs a MatcherManager
     * @param client Used for zookeeper interaction in the context
     * @param output Stream where to publish the messages
     * @param factory Factory used to create scaling context
     * @throws NullPointerException if client, output or factory are null
     */
	public MatcherManager(Coordinator client, Stream output, ContextFactory factory) {
		this.client = Objects.requireNonNull(client);
		this.output = Objects.requireNonNull(output);
		this.factory = Objects.requireNonNull(factory);
		this.subscriptionMap = new HashMap<>();

		String exitPointPath = Paths.EXIT_POINT + Paths.CURRENT;
		// The exit point count is read only once, here. Later changes to the instance list do not
		// resize this selector.
		int exitPoints = client.getChildren(exitPointPath).size();
		this.selector = new ExitPointSelector(exitPoints);
		this.operator = new AtomicReference<>(new Matcher(selector, output));
		this.context = newScalingContext();
		this.messageFilterMap = new HashMap<>(toFilter.length);
		// One filter per event in toFilter, each bound to the context that exists at construction.
		Arrays.stream(toFilter).forEach(
			i -> { messageFilterMap.put(i, new AdminEventsFilter(client, context)); });
	}
	
	private ScalingContext newScalingContext() {
		ScalingState init = new InitialState(selector, output, client, operator, subscriptionMap);
		return factory.newInstance(init, new Runnable() {
			
			@Override
			public void run() {
				MatcherManager.this.changeScalingContext();
			}
		});
	}
	
	/**
	 * Called by the context when scaling finishes. The old context's map and matcher must be read
	 * before the field is replaced. The map must be read before newScalingContext, because the new
	 * InitialState is built from the current fields.
	 */
	private void changeScalingContext() {
		// An exit-point round keeps the matcher and gathers no state: the map stays, and the
		// matcher's new exit-point selector is the one later matchers are built with.
		if (context.getMatcher() != operator.get()) {
			subscriptionMap = context.getSubscriptionMap();
		} else {
			selector = context.getMatcher().getSelector();
		}
		operator.set(context.getMatcher());
		context = newScalingContext();
		// The filters still hold the old context and must be pointed at the new one, or filtered
		// events would keep reaching the finished context.
		messageFilterMap.entrySet().stream().forEach(
			entry -> entry.getValue().setContext(context));
	}

	/**
	 * This method sends the message to the context if it is a scaling message(admin).
	 * If not, subscription manager is updated and the message sent to to the operator
	 */
	@Override
	public void process(Slice slice, Message message) {
		 if (message.isAdmin()){
			 processAdminEvent(slice, message);
		 } else {
			//sending notifications lies in the matcher
			//subscription management in handled by the manager	
			interceptSubscription(message);
			 // Subscription bookkeeping has already run, so the map is updated before the matcher
			 // handles the message.
			 operator.get().process(slice, message);
		 } 
	}
	
	
	/*
	 * EXIT_POINT scaling messages are always sent to the ScalingContext
	 * any other layer goes through filters
	 */
	private void processAdminEvent(Slice slice, Message message) {
		AdminEvent event = (AdminEvent) message.get(Key.ADMIN_EVENT);
		OperatorType scalingLayer = message.get(Key.LAYER, OperatorType.class);
		if (isExitPointScaling(event, scalingLayer)) {
			context.handleAdminMessage(slice, message);
		} else {
			// Events absent from toFilter, such as SCALE_END, skip filtering and reach the context
			// directly.
			AdminEventsFilter messageFilter = messageFilterMap.get(event);
			if (messageFilter != null)
				messageFilter.filter(slice, message);
			else
				context.handleAdminMessage(slice, message);
		}
	}

	private boolean isExitPointScaling(AdminEvent event, OperatorType scalingLayer) {
		// The event must be non-null. The layer is read only for SCALE_IN or SCALE_OUT, and then
		// it must be non-null too.
		if((  event.equals(AdminEvent.SCALE_IN) ||  event.equals(AdminEvent.SCALE_OUT) ) 
				&& scalingLayer.equals(OperatorType.EXIT_POINT))
			return true;
		
		return false;
	}

	/*
	 * every arriving message is intercepted, subscription managements is hence
	 *  performed here the notification is in contrast done in the matcher  
	 */
	private void interceptSubscription(Message message) {
		if (message.containsKey(Key.SUBSCRIPTION)) {
			ConnectionID connectionID = message.getMessageID().getConnectionID();
			Subscription subscription = message.get(Key.SUBSCRIPTION, Subscription.class);
			Command command = message.get(Key.COMMAND, Command.class);
			
			Set<Subscription> set = this.subscriptionMap.get(connectionID);
			
			switch (command) {
			case SUBSCRIBE: 
				if(set == null) {
					set = new HashSet<>();
					this.subscriptionMap.put(connectionID, set);
				}
				set.add(subscription);
				break;
			case UNSUBSCRIBE: 
				if(set != null) {
					set.remove(subscription);
					// Empty sets are dropped, so the map holds only connections with at least one
					// subscription.
					if(set.isEmpty()) {
						this.subscriptionMap.remove(connectionID);
					}
				}
				break;
			// Any other command on a message carrying a subscription throws, and the matcher never
			// sees that message.
			default: 
				throw new IllegalArgumentException("Unable to execute command: " + command);
			}
		} else if (message.containsKey(Key.CONNECTION)) {
			// A disconnect: the matcher drops the connection's subscriptions, and so does the map.
			this.subscriptionMap.remove(message.getMessageID().getConnectionID());
		}
	}

}
