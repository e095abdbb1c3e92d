/*
 * Exercises a ZooKeeper existence watch. setUp sets a watch on a child path that re-arms itself
 * after each event and calls bootNode when the node is created. The test creates the child with
 * its parents, deletes the whole base path, then sleeps so the watch events can be printed.
 */
package com.evvelio.silbops.mapreduce.node;

import com.evvelio.silbops.mapreduce.coord.CuratorTestServer;

import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;
import org.junit.Before;
import org.junit.Test;

public class ZKPC extends CuratorTestServer {

	private String basePath = "/a/basePath";

	@Before
	public void setUp() throws Exception {
		Stat stat = curator.checkExists().usingWatcher(new CuratorWatcher() {
			@Override
			public void process(WatchedEvent event) throws Exception {
				System.out.println("CW: " + event);
				if (event.getType().equals(Watcher.Event.EventType.NodeCreated)) {
					System.out.println("FROM WATCHER");
					bootNode();
				}

				// re-register the one-shot watcher
				curator.checkExists().usingWatcher(this).forPath(basePath + "/child-1");
			}
		}).forPath(basePath + "/child-1");

		System.out.println("Stat Exist: " + stat);

		// If the child already exists during setUp, checkExists returns its Stat and bootNode runs
		// at once instead of waiting for a create event.
		if (stat != null)
			bootNode();
	}

	private void bootNode() {
		System.out.println("starting abstractNode...");
	}

	@Test
	public void shouldWatchPath() throws Exception {
		curator.create().creatingParentsIfNeeded().forPath(basePath + "/child-1");

		curator.delete().deletingChildrenIfNeeded().forPath(basePath);

		Thread.sleep(1000);
		System.out.println("end");
	}
}
