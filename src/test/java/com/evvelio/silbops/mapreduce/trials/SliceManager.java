/*
 * Test harness that boots map-reduce operator nodes on separate threads, acts out the ZooKeeper
 * configuration steps around them, and rescales layers at run time. deploy starts all nodes.
 * createLayerWatcher then walks the layers one at a time: it waits for each new slice's provision
 * state node to appear, rewrites it as a /newinstances entry, moves /newinstances to /instances,
 * and only then starts the next layer. scale compares the current /instances child count with the
 * target and runs scaleOut or scaleIn, which publish SCALE_OUT, SCALE_IN or SCALE_END events and
 * wait on a distributed barrier at /scaling/barrier. Nodes started anywhere are collected in one
 * list so undeploy can destroy them all.
 */
package com.evvelio.silbops.mapreduce.trials;

import com.evvelio.silbops.broker.Broker;
import com.evvelio.silbops.mapreduce.coord.Coordinator;
import com.evvelio.silbops.mapreduce.coord.CuratorTestServer;
import com.evvelio.silbops.mapreduce.coord.DistributedCountDownLatch;
import com.evvelio.silbops.mapreduce.message.AdminEvent;
import com.evvelio.silbops.mapreduce.node.BrokerNode;
import com.evvelio.silbops.mapreduce.node.ExitPointBoot;
import com.evvelio.silbops.mapreduce.node.LifeCycle;
import com.evvelio.silbops.mapreduce.node.MatcherBoot;
import com.evvelio.silbops.mapreduce.node.Node;
import com.evvelio.silbops.mapreduce.operators.OperatorType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.assertj.core.api.Assertions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SliceManager {
	private static final Logger logger = LoggerFactory.getLogger(SliceManager.class);
	private CuratorTestServer testServer;
	/**
	 * Shared with every init thread started by asyncInit. Each thread counts down whatever latch
	 * this field holds when its init finishes, so the field must be replaced before new nodes are
	 * started.
	 */
	private CountDownLatch operatorsLatch;
	/**
	 * Every LifeCycle created by asyncInit, both from deploy and from later scale-outs; undeploy
	 * destroys them all.
	 */
	private List<LifeCycle> nodes;
	private String address;
	private int basePort;
	private Broker broker;
	/**
	 * Port offsets and node classes indexed by OperatorType ordinal; the constructor pairs entry i
	 * with the i-th enum constant.
	 */
	private final int[] offsets = {100, 200, 300, 0};
	private final Class[] nodesClasses = {BrokerNode.class, MatcherBoot.class, ExitPointBoot.class, BrokerNode.class};
	/**
	 * Filled once in the constructor and read by createLayerWatcher, scaleOut and scaleIn to find
	 * a layer's base port and the class to instantiate.
	 */
	private Map<OperatorType, Integer> offsetsMap = new HashMap<>(OperatorType.values().length); 
	private Map<OperatorType, Class> nodesMap = new HashMap<>(OperatorType.values().length);

	public SliceManager(CuratorTestServer server, String address, int basePort) {
		testServer = Objects.requireNonNull(server);
		this.address = Objects.requireNonNull(address);
		this.basePort = basePort;
		OperatorType[] operators = OperatorType.values();
		// Pairs the enum constants with the arrays by position, so OperatorType must have no more
		// than four constants or offsets[i] throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < operators.length; i++) {
			OperatorType operator = operators[i];
			offsetsMap.put(operator, offsets[i]);
			nodesMap.put(operator, nodesClasses[i]);
		}
	}
	
	/**
	 * Blocks until every node has finished init. connPoints must be at least 1 because the broker
	 * is taken from the first BrokerNode.
	 */
	public void deploy(int connPoints, int matchers, int exitPoints) throws InterruptedException {
		// One count per started node; each BrokerNode is counted once even though it backs two
		// layers below.
		operatorsLatch = new CountDownLatch(connPoints + matchers + exitPoints);
		// Must exist before asyncInit runs, since asyncInit adds to it.
		nodes = new ArrayList<LifeCycle>();
		
		for (int sliceID = 0; sliceID < matchers; sliceID++) {
			asyncInit(new MatcherBoot(), sliceID);
		}
		
		for (int sliceID = 0; sliceID < exitPoints; sliceID++) {
			asyncInit(new ExitPointBoot(), sliceID);
		}
		
		List<BrokerNode> brokerNodes = new ArrayList<>();
		// Each BrokerNode serves both the CONNECTION_POINT and ACCESS_POINT layers, which is why
		// connPoints appears twice in sliceSequences.
		for (int sliceID = 0; sliceID < connPoints; sliceID++) {
			BrokerNode brokerNode = new BrokerNode();
			asyncInit(brokerNode, sliceID);
			brokerNodes.add(brokerNode);
		}
		
		// Order in which createLayerWatcher publishes configurations. EXIT_POINT must directly
		// precede MATCHER because its step reads the next count as the matcher count.
		List<OperatorType> operatorSequence = new ArrayList<>();
		operatorSequence.add(OperatorType.CONNECTION_POINT);
		operatorSequence.add(OperatorType.EXIT_POINT);
		operatorSequence.add(OperatorType.MATCHER);
		operatorSequence.add(OperatorType.ACCESS_POINT);
		
		List<Integer> sliceSequences = new ArrayList<>();
		sliceSequences.add(connPoints);
		sliceSequences.add(exitPoints);
		sliceSequences.add(matchers);
		sliceSequences.add(connPoints);
		
		// All layers start from zero slices. The list is copied into an ArrayList because
		// createLayerWatcher removes elements and nCopies returns an immutable list.
		List<Integer> prevSliceSequences = new ArrayList<>(Collections.<Integer>nCopies(sliceSequences.size(), 0));
		
		createLayerWatcher(operatorSequence, prevSliceSequences, sliceSequences);
		
		// Waits for node init only; the layer watchers keep running on their own threads.
		operatorsLatch.await();
		
		// Retrieve the broker instance from one access point
		broker = brokerNodes.get(0).getBroker();
	}
	
	/**
	 * Requires deploy to have run, since nodes is created there.
	 */
	public void undeploy() {
		for (LifeCycle lifeCycle : nodes) {
			lifeCycle.destroy();
		}
	}

	public Broker getBroker() {
		return broker;
	}

	/**
	 * scale only calls this with prevSlices < slices, so each loop below starts at least one new
	 * slice.
	 */
	private void scaleOut(Coordinator coordinator, OperatorType opType, int prevSlices, int slices) {
		String scalingPath = "/scaling/barrier";
		
		if (opType.equals(OperatorType.ACCESS_POINT)) {
			// Replaces the shared latch before any node starts, so the init threads of these new
			// BrokerNodes count down this latch.
			operatorsLatch = new CountDownLatch(slices - prevSlices);
			logger.debug("creating ConnectionPoint and LocalAccessPoint layer...");
			List<BrokerNode> brokerNodes = new ArrayList<>();
			for(int sliceID = prevSlices; sliceID < slices; sliceID++) {
				try {
					// Instantiated by reflection through nodesMap; the cast assumes the class
					// mapped to ACCESS_POINT is BrokerNode.
					BrokerNode brokerNode = (BrokerNode) nodesMap.get(opType).newInstance();
					asyncInit(brokerNode, sliceID);
					brokerNodes.add(brokerNode);
				} catch (InstantiationException | IllegalAccessException e) {
					Assertions.fail("Error while booting new BrokerNode.", e);
				}
			}
			
			List<OperatorType> operatorSequences = new ArrayList<>();
			operatorSequences.add(OperatorType.CONNECTION_POINT);
			operatorSequences.add(opType);
			
			// Both layers grow from prevSlices to slices; for example, growing from 1 to 3 adds
			// slices 1 and 2 to each.
			List<Integer> prevSliceSequences = new ArrayList<>(Collections.<Integer>nCopies(2, prevSlices));
			List<Integer> sliceSequences = new ArrayList<>(Collections.<Integer>nCopies(2, slices));
			createLayerWatcher(operatorSequences, prevSliceSequences, sliceSequences);
			try {
				operatorsLatch.await();
				// Retrieve the broker instance from one access point
				broker = brokerNodes.get(0).getBroker();
			} catch (InterruptedException e) {
				Assertions.fail("Error while waiting operatorsLatch.", e);
			}
			return;
		}
		
		// A port is basePort plus the layer offset plus the slice ID; with basePort 12300 and
		// offset 200, slice 2 gets 12502.
		int layerBasePort = basePort + offsetsMap.get(opType);
		CountDownLatch scaleLatch = new CountDownLatch(slices - prevSlices);
		logger.debug("creating PROVISION configuration...");
		for(int sliceID = prevSlices; sliceID < slices; sliceID++) {
			int port = layerBasePort + sliceID;
			// The provision config is written first, then the watcher that turns the slice's
			// provision state node into a /newinstances entry and counts down scaleLatch.
			testServer.createZKConfig(sliceID, opType, "/provision", address, port);
			addStateWatcher(sliceID, port, opType, "/provision", "/newinstances", scaleLatch);
			
			try {
				Node node = (Node) nodesMap.get(opType).newInstance();
				asyncInit(node, sliceID);
			} catch (InstantiationException | IllegalAccessException e) {
				Assertions.fail("Error while booting new Node.", e);
			}
		}
		logger.debug("creating NEWINSTANCES configuration for old instances...");
		// Existing slices are copied into /newinstances with their same ports, so once the
		// watchers fire /newinstances lists slices 0 through slices-1.
		for (int slice = 0; slice < prevSlices; slice++) {
			testServer.createZKConfig(slice, opType, "/newinstances", address, layerBasePort + slice);
		}
		try {
			logger.debug("waiting all new operators to be ready...");
			scaleLatch.await();
		} catch (InterruptedException e) {
			Assertions.fail("Error while waiting to scaleLatch.", e);
		}
		
		logger.debug("Sending SCALE_OUT event to AccessPoints...");
		// Sent only after every new node has its /newinstances entry.
		testServer.createScale(AdminEvent.SCALE_OUT, opType);
		
		// The barrier size is the child count of /accesspoint/instances for MATCHER and of
		// /matcher/instances for EXIT_POINT; any other type leaves it at 0.
		int count = 0;
		if (opType.equals(OperatorType.MATCHER)) {
			count = coordinator.getChildren("/accesspoint/instances").size();
		} else if (opType.equals(OperatorType.EXIT_POINT)) {
			count = coordinator.getChildren("/matcher/instances").size();
		}
		
		// Every scale operation uses the same barrier path. dispose runs only after await returns,
		// and the /newinstances to /instances move happens only after the barrier opens.
		DistributedCountDownLatch scalingLatch = testServer.getCoordinator().createLatch(scalingPath, count);
		try {
			logger.debug("waiting all Operators to signal ScaleEnd...");
			scalingLatch.initialize();
			scalingLatch.await();
			scalingLatch.dispose();
			logger.debug("scaling latch UNLOCKED!");
			logger.debug("moving NEW to CURRENT configuration...");
			testServer.move(opType, "/newinstances", "/instances");
		} catch (Exception e) {
			Assertions.fail("Error while waiting the scalingLatch.", e);
		}
		logger.debug("Sending SCALE_END to free old sockets...");
		// Sent last, after the new configuration has become current.
		testServer.createScale(AdminEvent.SCALE_END, opType);
	}
	
	/**
	 * Keeps slices 0 to slices-1 and drops the highest-numbered ones. When prevSlices equals
	 * slices, nothing is dropped but the full protocol still runs.
	 */
	private void scaleIn(Coordinator coordinator, OperatorType opType, int prevSlices, int slices) {
		String scalingPath = "/scaling/barrier";
		int layerBasePort = basePort + offsetsMap.get(opType);
		
		logger.debug("creating NEWINSTANCES configuration for old instances (except the one to remove)...");
		// Rebuilds /newinstances with only the kept slices; for example, going from 4 to 2 writes
		// slices 0 and 1.
		for(int sliceID = 0; sliceID < slices; sliceID++) {
			testServer.createZKConfig(sliceID, opType, "/newinstances", address, layerBasePort + sliceID);
		}
		
		int count = 0;
		if (opType.equals(OperatorType.MATCHER)) {
			count = coordinator.getChildren("/accesspoint/instances").size();
		} else if (opType.equals(OperatorType.EXIT_POINT)) {
			count = coordinator.getChildren("/matcher/instances").size();
		} else if (opType.equals(OperatorType.ACCESS_POINT)) {
			count = prevSlices - slices;
		}
		
		logger.debug("Sending SCALE_IN event to AccessPoints...");
		testServer.createScale(AdminEvent.SCALE_IN, opType);
		
		DistributedCountDownLatch scalingLatch = testServer.getCoordinator().createLatch("/scaling/barrier", count);
		try {
			logger.debug("waiting all AccessPoints to signal ScaleEnd...");
			scalingLatch.initialize();
			scalingLatch.await();
			scalingLatch.dispose();
			logger.debug("scaling latch UNLOCKED!");
			logger.debug("deleting slice...");
			// The current /instances is deleted first, so after the move only the kept slices
			// remain.
			testServer.deletePath(opType.getPath() + "/instances");
			testServer.move(opType, "/newinstances", "/instances");
		} catch (Exception e) {
			Assertions.fail("Error while waiting the scalingLatch.", e);
		}
		
		// An ACCESS_POINT scale-in ends without a SCALE_END event.
		if (!opType.equals(OperatorType.ACCESS_POINT)) {
			logger.debug("Sending SCALE_END to free old sockets...");
			testServer.createScale(AdminEvent.SCALE_END, opType);
		}
	}
	
	/**
	 * prevSlices is the child count under the layer's /instances path; a target equal to it goes
	 * to scaleIn.
	 */
	public void scale(OperatorType opType, int slices) {
		Coordinator coordinator = testServer.getCoordinator();
		int prevSlices = coordinator.getChildren(opType.getPath() + "/instances").size();
		if (prevSlices < slices) {
			scaleOut(coordinator, opType, prevSlices, slices);
		} else {
			scaleIn(coordinator, opType, prevSlices, slices);
		}
	}
	
	/**
	 * Waits a fixed second, then deletes the scaling information; an interrupt fails the test.
	 */
	public void cleanUp() {
		try {
			logger.debug("sleeping 1 seconds before cleaninig up configuration");
			Thread.sleep(1000);
			logger.debug("Deleting scaling information from ZooKeeper..");
			testServer.deleteScale();
			logger.debug("done.");
		} catch (InterruptedException e) {
			Assertions.fail("Sleep interrupted.", e);
		}
	}
	
	/**
	 * The LifeCycle is recorded on the caller's thread, so undeploy can reach it even if its init
	 * thread has not finished.
	 */
	private void asyncInit(Node node, int sliceID) {
		final String zkUrl = testServer.getZKUrl();
		
		final LifeCycle lifeCycle = new LifeCycle(zkUrl, node, sliceID);
		nodes.add(lifeCycle);

		new Thread() {
			@Override
			public void run() {
				logger.debug("Initializing {}", lifeCycle);
				lifeCycle.init();
				operatorsLatch.countDown();
				logger.debug("{} initialization completed.", lifeCycle);
			}
		}.start();
	}
	
	/**
	 * Handles the head layer of the three lists. Once all of that layer's new slices are ready, it
	 * recurses from a background thread for the next layer, so layers become current strictly in
	 * list order. The lists are consumed in place and shared across those threads. For
	 * deploy(1,3,2) the steps are CONNECTION_POINT 0→1, EXIT_POINT 0→2, MATCHER 0→3, ACCESS_POINT
	 * 0→1.
	 */
	private void createLayerWatcher(final List<OperatorType> operatorSequences, final List<Integer> prevSliceSequences, final List<Integer> sliceSequences) {
		// An empty list ends the chain.
		if (operatorSequences.isEmpty())
			return;
		int prevSlices = prevSliceSequences.remove(0);
		int slices = sliceSequences.remove(0);
		final CountDownLatch layerLatch = new CountDownLatch(slices - prevSlices);
		final OperatorType currentOperator = operatorSequences.remove(0);
		int layerBasePort = basePort + offsetsMap.get(currentOperator);
		logger.debug("Watcher for operator layer {}", currentOperator);
		
		Thread onLayerReady = new Thread() {
			@Override
			public void run() {
				try {
					logger.debug("waiting the current layer to be ready.");
					// Opens once every new slice of this layer has written its /newinstances entry
					// through addStateWatcher.
					layerLatch.await();
					// Continue with next layer
					testServer.move(currentOperator, "/newinstances", "/instances");
					createLayerWatcher(operatorSequences, prevSliceSequences, sliceSequences);
				} catch (InterruptedException e) {
					Assertions.fail("Error while waiting to layerLatch.", e);
				}
			}
		};
		onLayerReady.start();
		
		// Watchers are registered before the provision configs are written, because a ZooKeeper
		// watch only sees changes made after it is set.
		for(int sliceID = prevSlices; sliceID < slices; sliceID++)
			addStateWatcher(sliceID, layerBasePort + sliceID, currentOperator, "/provision", "/newinstances", layerLatch);
		
		if (OperatorType.EXIT_POINT.equals(currentOperator)) {
			// The head has already been removed, so index 0 is the following layer, which in
			// deploy's order is MATCHER; for example, [3, 1] yields fake matcher entries for
			// slices 0 to 2.
			int matchers = sliceSequences.get(0);
			logger.debug("Creating fake matcher instances: " + matchers);
			for (int sliceID = 0; sliceID < matchers; sliceID++)
				testServer.createZKConfig(sliceID, OperatorType.MATCHER, "/instances", address, offsetsMap.get(OperatorType.MATCHER) + sliceID);
		}
		else if (OperatorType.MATCHER.equals(currentOperator)) {
			logger.debug("removing fake matcher instances.");
			// The placeholder matcher entries are removed before the real matchers are
			// provisioned.
			testServer.deletePath(OperatorType.MATCHER.getPath() + "/instances");
		}
		
		for (int sliceID = prevSlices; sliceID < slices; sliceID++)
			createProvisionZKConfig(sliceID, layerBasePort + sliceID, currentOperator);
	}

	/**
	 * When the slice's provision state node is created, the watcher deletes it, writes the slice's
	 * config under newPathInstances with the given port, and counts the latch down once; other
	 * event types are ignored.
	 */
	private void addStateWatcher(final int sliceID, final int port, final OperatorType opType, final String pathInstances, final String newPathInstances, final CountDownLatch layerLatch) {
		
		final String instancePath = getInstancePath(sliceID, opType, "/provision");
		logger.debug("register watcher for {} at {}", opType, instancePath);
		testServer.addWatcher(instancePath, new Watcher() {
			@Override
			public void process(WatchedEvent event) {
				if (Watcher.Event.EventType.NodeCreated.equals(event.getType())) {
					logger.debug("deleting {}", instancePath);
					testServer.deletePath(instancePath);
					logger.debug("creating instances for {}", opType);
					testServer.createZKConfig(sliceID, opType, newPathInstances, address, port);
					logger.debug("{} instance created.", opType);
					layerLatch.countDown();
				}
			}
		});
		logger.debug("done register watcher.");
	}

	private void createProvisionZKConfig(int sliceID, int port, OperatorType opType) {
		String provStatePath = getInstancePath(sliceID, opType, "/provision");
		logger.debug("creating PROVISION[{}] config for {} using port {}", provStatePath, opType, port);
		testServer.createZKConfig(sliceID, opType, "/provision", address, port);
		logger.debug("done PROVISION for {}", opType);
	}
	
	/**
	 * Builds the path from the operator path, the instance segment, /slice-NNN and /state, with
	 * the ID zero-padded to three digits; slice 7 under /provision gives
	 * .../provision/slice-007/state, and IDs of 1000 or more get four digits.
	 */
	private String getInstancePath(int sliceID, OperatorType opType, String instance) {
		String slice = "/slice-" + String.format("%03d", sliceID);
		String provStatePath = opType.getPath() + instance + slice + "/state";
		return provStatePath;
	}
}
