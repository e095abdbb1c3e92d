package com.evvelio.xjsp.textstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TCP text connection that drives a {@link ConnectionHandler}: it hands the handler the channel
 * to write to, starts it, and then, on a thread of its own, passes on the UTF-8 text it reads
 * (a character split across reads is kept whole), the timeouts and the end of the connection.
 */
public class TextClient {

	private static final Logger logger = LoggerFactory.getLogger(TextClient.class);

	private final ConnectionHandler handler;
	private final String host;
	private final int port;
	private Socket socket;

	public TextClient(ConnectionHandler handler, String host, int port) {
		this.handler = handler;
		this.host = host;
		this.port = port;
	}

	/**
	 * Drives the handler over a connection already accepted, as a server does.
	 */
	public TextClient(ConnectionHandler handler, Socket socket) {
		this(handler, null, 0);
		this.socket = socket;
	}

	public void connect() throws IOException {
		if (socket == null) {
			socket = new Socket(host, port);
		}
		handler.setChannel(Channels.newChannel(socket.getOutputStream()));
		handler.start();
		Thread reader = new Thread(this::read, "text-client-" + socket.getPort());
		reader.setDaemon(true);
		reader.start();
	}

	public void disconnect() {
		try {
			socket.close();
		} catch (IOException ex) {
			logger.warn("Error closing the connection", ex);
		}
	}

	private void read() {
		CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
		byte[] data = new byte[8192];
		ByteBuffer bytes = ByteBuffer.allocate(data.length + 8);
		CharBuffer chars = CharBuffer.allocate(bytes.capacity());
		try {
			InputStream input = socket.getInputStream();
			while (true) {
				socket.setSoTimeout((int) Math.min(Integer.MAX_VALUE, handler.getTimeoutPeriod()));
				int read;
				try {
					read = input.read(data);
				} catch (SocketTimeoutException ex) {
					handler.timeout();
					continue;
				}
				if (read < 0) {
					break;
				}
				bytes.put(data, 0, read).flip();
				decoder.decode(bytes, chars, false);
				bytes.compact();
				chars.flip();
				if (chars.hasRemaining()) {
					handler.newData(chars.toString());
				}
				chars.clear();
			}
		} catch (IOException ex) {
			logger.debug("Connection ended: {}", ex.toString());
		} finally {
			handler.dispose();
		}
	}
}
