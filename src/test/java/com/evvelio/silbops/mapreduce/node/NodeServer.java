/*
 * Test base that stands in for a node's neighbours. setUpNode records the three operator types and
 * starts a JSP input on an OS-chosen port that forwards to a mocked next operator. It also picks a
 * free port for the node under test and registers both addresses through createZKConfig.
 * tearDownNode destroys the input after each test.
 */
package com.evvelio.silbops.mapreduce.node;

import com.evvelio.jsp.server.JSPServer;
import com.evvelio.silbops.mapreduce.coord.CuratorTestServer;
import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.mapreduce.operators.OperatorType;
import com.evvelio.silbops.mapreduce.stream.Input;
import com.evvelio.silbops.mapreduce.stream.JSPInput;

import java.io.IOException;
import java.net.ServerSocket;

import org.assertj.core.api.Assertions;
import org.junit.After;
import org.mockito.Mockito;

public class NodeServer extends CuratorTestServer {

	protected Input nextInput;
	protected JSPServer jspServer;
	protected Operator nextOperator;
	protected String address;
	protected int port;
	protected OperatorType prev;
	protected OperatorType local;
	protected OperatorType next;

	@After
	public void tearDownNode() {
		nextInput.destroy();
	}

	/**
	 * Port 0 lets the OS pick a free port, and try-with-resources closes the socket at once so the
	 * node can bind that port later. fail throws, so the -1 is never returned.
	 */
	private int findAvailablePort() {
		try (ServerSocket serverSocket = new ServerSocket(0)) {
			return serverSocket.getLocalPort();
		} catch (IOException e) {
			Assertions.fail("Unable to bind free port.", e);
			return -1;
		}
	}

	public void setUpNode(OperatorType prev, OperatorType local, OperatorType next) {
		this.prev = prev;
		this.local = local;
		this.next = next;

		address = "localhost";
		nextOperator = Mockito.mock(Operator.class);
		jspServer = new JSPServer(address, 0);
		nextInput = new JSPInput(jspServer, nextOperator);
		nextInput.init();
		port = findAvailablePort();

		// The next type is registered under /instances with the JSP server's port, and the local
		// type under /provision with the chosen port, both at index 0.
		createZKConfig(0, next, "/instances", address, jspServer.getPort());
		createZKConfig(0, local, "/provision", address, port);
	}
}
