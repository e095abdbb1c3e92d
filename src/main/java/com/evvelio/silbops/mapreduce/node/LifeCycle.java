/*
 * Ties a node to a ZooKeeper connection. init builds and starts a Curator client, waits for it to
 * connect, wraps it in a Coordinator and boots the node with the slice ID. destroy closes the node
 * first and then the client. init must run before destroy, because destroy closes the client that
 * init creates.
 */
package com.evvelio.silbops.mapreduce.node;

import com.evvelio.silbops.mapreduce.coord.Coordinator;

import java.util.Objects;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.RetryNTimes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LifeCycle {

	private static final Logger logger = LoggerFactory.getLogger(LifeCycle.class);

	private CuratorFramework curator;
	private String zkUrl;
	private Node node;
	private int sliceID;

	public LifeCycle(String zkUrl, Node node, int sliceID) {
		this.zkUrl = Objects.requireNonNull(zkUrl);
		this.node = Objects.requireNonNull(node);
		this.sliceID = sliceID;
	}

	public void init() {
		curator = createCurator(zkUrl);
		Coordinator coord = new Coordinator(curator);

		node.boot(coord, sliceID);
	}

	public void destroy() {
		node.close();
		curator.close();
	}

	private CuratorFramework createCurator(String url) {
		// RetryNTimes(0, 0) allows no retries, and the client uses a 1000 ms session timeout and a
		// 100 ms connection timeout, so an unreachable server shows up within a short wait instead
		// of through repeated attempts.
		RetryPolicy retryPolicy = new RetryNTimes(0, 0);
		CuratorFramework curator = CuratorFrameworkFactory.newClient(url, 1000, 100, retryPolicy);
		curator.getConnectionStateListenable().addListener(new ConnectionStateListener() {
			@Override
			public void stateChanged(CuratorFramework client, ConnectionState newState) {
			}
		});

		curator.start();

		try {
			// The boolean result of the wait is not checked, so the client is returned whether or
			// not it connected. Only an interrupt is logged, and the interrupt flag is set again
			// so callers can still see it.
			curator.getZookeeperClient().blockUntilConnectedOrTimedOut();
		} catch (InterruptedException e) {
			logger.error("Impossible to connnect to Zookeeper server at: " + url, e);
			Thread.currentThread().interrupt();
		}

		return curator;
	}
}
