/*
 * STAND-IN: a small XJSP server, the host the XJSP client talks to, which these machines lack.
 * It is not a real server product. For each TCP connection it drives the project's own
 * server-side states (ConnectionContext starting in ServerNegotiationState) with the features
 * "ping" (PingFeature) and "xjsp" (DefaultXJSPHandler), reading the text as TextClient does.
 * Usage: XJSPServerStub <port>
 */
package com.evvelio.xjsp.stub;

import com.evvelio.xjsp.features.DefaultXJSPHandler;
import com.evvelio.xjsp.features.FeatureHandler;
import com.evvelio.xjsp.features.ping.PingFeature;
import com.evvelio.xjsp.session.ConnectionContext;
import com.evvelio.xjsp.session.ServerNegotiationState;
import com.evvelio.xjsp.textstream.TextClient;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class XJSPServerStub implements Closeable {

    private final ServerSocket server;

    public XJSPServerStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "xjsp-stub").start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Map<String, FeatureHandler> handlers = new HashMap<>();
                handlers.put("ping", new PingFeature());
                handlers.put("xjsp", new DefaultXJSPHandler());
                new TextClient(new ConnectionContext(new ServerNegotiationState(handlers)), socket).connect();
            } catch (IOException ex) {
                if (!server.isClosed()) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        XJSPServerStub stub = new XJSPServerStub(Integer.parseInt(args[0]));
        System.out.println("XJSP stand-in server listening on localhost:" + stub.getPort());
    }
}
