/*
 * Connects an XJSP client to an XJSPServerStub on a free loopback port. connect registers a ping
 * handler that queues pong payloads in received, an xjsp handler that queues error messages there,
 * and a listener counting down created, and returns only after the session is created. tearDown
 * closes server, so every test assigns it.
 */
package com.evvelio.xjsp;

import static org.assertj.core.api.Assertions.assertThat;

import com.evvelio.xjsp.features.*;
import com.evvelio.xjsp.features.ping.PingFeature;
import com.evvelio.xjsp.stub.XJSPServerStub;

import java.net.ServerSocket;
import java.util.concurrent.*;

import org.junit.After;
import org.junit.Test;

public class XJSPClientTest {

    private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    private final CountDownLatch created = new CountDownLatch(1);
    private XJSPServerStub server;

    private Session connect() throws Exception {
        // Port 0 lets the system pick a free port, read back through getPort.
        server = new XJSPServerStub(0);
        Session session = new XJSPConnectionBuilder()
                .addFeatureHandler("p", new PingFeature() {
                    @Override
                    public void onPong(Object payload) {
                        received.add(payload);
                    }
                })
                .addFeatureHandler("xjsp", new DefaultXJSPHandler() {
                    @Override
                    public void doHandleError(ErrorMessage msg, Session conn) {
                        received.add(msg);
                    }
                })
                .addSessionListener(new SessionListener() {
                    public void sessionCreated(Session se) {
                        created.countDown();
                    }

                    public void sessionDestroyed(Session se) {
                    }
                }).connect("localhost", server.getPort());
        // Fails the test if no session is created within 5 seconds.
        assertThat(created.await(5, TimeUnit.SECONDS)).isTrue();
        return session;
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test(timeout = 5000)
    public void shouldEndTheReaderWhenTheServerClosesAndDropAnErrorWithoutCode() throws Exception {
        // Assigned only so tearDown has a server to close; the client here connects to the raw
        // socket instead.
        server = new XJSPServerStub(0);
        try (ServerSocket raw = new ServerSocket(0)) {
            new XJSPConnectionBuilder().connect("localhost", raw.getLocalPort());
            // Accepting and closing at once ends the connection from the server side; the loop
            // then polls every 10 ms until no thread named for "text-client-" plus the port
            // remains, so the 5 s timeout fails the test if the reader never ends.
            raw.accept().close();
            while (Thread.getAllStackTraces().keySet().toString().contains("text-client-" + raw.getLocalPort())) {
                Thread.sleep(10);
            }
        }
        // An error message with null fields, handled with a null session, must complete without
        // throwing.
        new DefaultXJSPHandler().handleMessage(new ImmutableMessage("xjsp", "error", null, null), null);
    }

    @Test
    public void shouldReceivePongWithThePingPayloadAndClose() throws Exception {
        Session session = connect();
        session.sendMessage("ping", "ping", "hello");
        assertThat(received.poll(5, TimeUnit.SECONDS)).isEqualTo("hello");
        session.close();
    }

    @Test
    public void shouldReceiveErrorForAPrefixTheServerDoesNotKnow() throws Exception {
        Session session = connect();
        // The server registers only "ping" and "xjsp", so "unknown" is expected to come back as an
        // error with code 402.
        session.sendMessage("unknown", "ping", "x");
        ErrorMessage error = (ErrorMessage) received.poll(5, TimeUnit.SECONDS);
        assertThat(error.getCode()).isEqualTo(402);
        session.close();
    }
}
