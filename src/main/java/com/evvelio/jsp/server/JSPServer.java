/*
 * Accepts TCP connections on one background thread and turns each one into a server session. For
 * each accepted socket the dispatcher creates the object streams, reads a features map sent first
 * by the client, and asks every registered HandlerFactory for a Handler. It then wires a
 * ReadThread to a ServerListener, which opens a session on each handler. Listeners stay in
 * listenersSet until they report the end of their session through ListenerMonitor. stop closes the
 * server socket, which ends the accept loop, then closes every listener still registered. A
 * connection only gets handlers from the factories registered when it is accepted.
 */
package com.evvelio.jsp.server;

import com.evvelio.jsp.Handler;
import com.evvelio.jsp.ListenerMonitor;
import com.evvelio.jsp.MessageListener;
import com.evvelio.jsp.ReadThread;
import com.evvelio.jsp.WeakObjectOutputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSPServer {

    private static final Logger logger = LoggerFactory.getLogger(JSPServer.class);
    /**
     * Socket read timeout in milliseconds, applied only while the stream header and features map
     * are read.
     */
    private static final int HANDSHAKE_TIMEOUT = 10000;
    private AtomicBoolean started = new AtomicBoolean();
    private ServerSocket serverSocket;
    private InetSocketAddress socketAddress;
    private Thread thread;
    /**
     * Copy-on-write lets addFactory run while the dispatcher iterates the factories.
     */
    private Set<HandlerFactory> factories;
    /**
     * Snapshot iteration lets stopClients close listeners that remove themselves from this set,
     * through the monitor, during that same loop.
     */
    private Set<MessageListener> listenersSet;

    public JSPServer(String serverHost, int serverPort) {
        this.socketAddress = new InetSocketAddress(serverHost, serverPort);
        this.listenersSet = new CopyOnReadSet<MessageListener>();
        this.factories = new CopyOnWriteArraySet<HandlerFactory>();
        this.thread = new Thread(new Dispatcher());
        try {
            // Created unbound; start binds it, so getPort returns -1 before start.
            this.serverSocket = new ServerSocket();
            logger.info("JSP server configured to listen on ({}:{})", serverHost, serverPort);
        } catch (IOException e) {
            logger.error("Error when instantiating ServerSocket", e);
        }
    }

    public void addFactory(HandlerFactory factory) {
        factories.add(factory);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        // On a second call nothing happens. If binding fails, the flag is cleared and the error is
        // rethrown unchecked.
        if (!started.getAndSet(true)) {
            try {
                serverSocket.bind(socketAddress);
                thread.start();
                logger.info("{} listen port is {}", getClass().getSimpleName(), getPort());
            } catch (IOException ex) {
                started.set(false);
                throw new UncheckedIOException("Unable to bind address " + socketAddress, ex);
            }
        }
    }

    public void stop() {
        if (started.getAndSet(false)) {
            try {
                // Closing makes the blocked accept throw SocketException; the loop sees isClosed
                // and ends.
                serverSocket.close();
            } catch (IOException ex) {
                logger.warn("Problem closing server socket.", ex);
            }
            stopClients();
            logger.info("JSP server halted.");
        }
    }

    private void stopClients() {
        for (MessageListener listener : listenersSet) {
            listener.close();
        }
    }

    private class Dispatcher implements Runnable {

        @Override
        @SuppressWarnings(value = "unchecked")
        public void run() {
            while (started.get()) {
                Socket socket = null;
                try {
                    socket = serverSocket.accept();
                    // A client that sends no header or features holds this thread up to the timeout.
                    socket.setSoTimeout(HANDSHAKE_TIMEOUT);
                    // The output is built first because ObjectOutputStream's constructor sends the
                    // header that the peer's ObjectInputStream constructor blocks on. Building
                    // input first on both ends would leave each waiting for the other.
                    ObjectOutput output = new WeakObjectOutputStream(new ObjectOutputStream(socket.getOutputStream()));
                    ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
                    // Has to be set before the first readObject.
                    input.setObjectInputFilter(ReadThread.FILTER);
                    // A non-Map object gives ClassCastException, caught below. A class the filter
                    // rejects gives InvalidClassException, which falls under the IOException
                    // branch.
                    Map<String, ?> features = (Map<String, ?>) input.readObject();
                    // Cleared so the session's ReadThread can wait for messages indefinitely.
                    socket.setSoTimeout(0);
                    // May end up empty; the session is still set up, and its messages reach no
                    // handler.
                    Set<Handler> handlers = new HashSet<Handler>();

                    for (HandlerFactory factory : factories) {
                        Handler handler = factory.getHandler(features);
                        if (handler != null) {
                            handlers.add(handler);
                        }
                    }

                    ReadThread readThread = new ReadThread(input, true);
                    // The constructor calls openSession on each handler; an IOException there
                    // lands in the IOException branch and the socket is closed.
                    MessageListener listener = new ServerListener(handlers, output, readThread, new ListenerMonitor() {

                        @Override
                        public void notifyListenerEnd(ServerListener client) {
                            // Called by the listener on each of its teardown paths, so stopClients
                            // skips sessions that have already ended.
                            listenersSet.remove(client);
                        }
                    });
                    // Set before start because the read loop calls the listener without a check.
                    readThread.setMessageListener(listener);

                    // Registered before reading starts, so a CLOSE that arrives at once finds the
                    // listener present when it tries to remove itself.
                    listenersSet.add(listener);
                    readThread.start();
                } catch (ClassNotFoundException | ClassCastException ex) {
                    logger.error("Unable to read features of the connection", ex);
                    close(socket);
                } catch (SocketException ex) {
                    // Only a closed server socket ends the loop; a client's reset ends its session.
                    if (serverSocket.isClosed()) {
                        started.set(false);
                    } else {
                        logger.error("Connection lost before the session started", ex);
                        close(socket);
                    }
                } catch (IOException ex) {
                    logger.error("IOException ocurred", ex);
                    close(socket);
                }
            }
        }
    }

    private void close(Socket socket) {
        try {
            // socket is null when accept itself threw.
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ex) {
            logger.warn("Problem closing client socket.", ex);
        }
    }
}
