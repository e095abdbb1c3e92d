/*
 * Starts a server on a free port and opens one client that stays silent, one that aborts, and two
 * that each send a map with a Slice entry. It expects the String slice to be the first value the
 * factory sees, and expects start on a taken port to throw UncheckedIOException.
 */
package com.evvelio.jsp.server;

import static org.assertj.core.api.Assertions.*;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;

public class JSPServerTest {

    @Test(timeout = 30000)
    public void shouldServeAClientAfterSilentResetAndForeignOnes() throws Exception {
        BlockingQueue<Object> slices = new LinkedBlockingQueue<>();
        JSPServer server = new JSPServer("localhost", 0);
        server.addFactory(f -> {
            slices.add(f.get("Slice"));
            return null;
        });
        server.start();
        try (Socket silent = new Socket("localhost", server.getPort())) {
            Socket reset = new Socket("localhost", server.getPort());
            // A linger time of zero makes close send a TCP reset instead of a normal shutdown.
            reset.setSoLinger(true, 0);
            reset.close();
            for (Object value : Arrays.asList(BigInteger.ONE, "slice")) {
                ObjectOutputStream out = new ObjectOutputStream(new Socket("localhost", server.getPort()).getOutputStream());
                out.writeObject(Collections.singletonMap("Slice", value));
            }
            // take blocks until the factory runs; the 30 second test timeout ends the test if it
            // never does.
            assertThat(slices.take()).isEqualTo("slice");
        } finally {
            server.stop();
        }
    }

    @Test
    public void shouldFailToStartOnAPortInUse() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            assertThatThrownBy(() -> new JSPServer("localhost", taken.getLocalPort()).start())
                    .isInstanceOf(UncheckedIOException.class);
        }
    }
}
