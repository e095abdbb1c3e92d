package com.evvelio.xjsp.session;

import com.evvelio.xjsp.errors.ConnectionException;
import com.evvelio.xjsp.features.MessageChannel;
import com.evvelio.xjsp.features.SessionListener;
import com.evvelio.xjsp.textstream.ConnectionHandler;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The channel context encapsulates the state of a connection. 
 * It listens to new data in text format and sends commands 
 * to the associated {@link MessageChannel}.
 * 
 * - New fragments are processed by the current {@link ConnectionState}
 * - The context always keeps a reference to the {@link ConnectionState}
 *   which processes the currently available data fragments.
 * - Each {@link ConnectionState} contains the logic to parse incoming 
 *   fragments and to send output ones.  
 */
public class ConnectionContext implements ConnectionHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(ConnectionContext.class);
	
	private final ConnectionState initialState;			// State to assign in {@link #start()}
	private ConnectionState state;						// Current state

	private MessageChannel channel; 						// Associated message channel
	private final StringBuilder buffer;					// Received data not already processed
	private final List<SessionListener> sessionListeners;
	/**
	 * Cleared once by dispose, so the channel is closed and the state aborted only once.
	 */
	private AtomicBoolean isOpen;

	/**
	 * Creates a new context for a connection initial state.
	 * The channel is set with {@link #setChannel(WritableByteChannel)}
	 *
	 * @param initialState
	 */
	public ConnectionContext(ConnectionState initialState) {
		this(initialState, new LinkedList<SessionListener>());
	}
	
	/**
	 * Creates a connection context with a initial state and
	 * a set of session listeners.
	 *
	 * @param initialState Initial connection state to apply
	 * @param sessionListeners The list of listeners for new sessions
	 */
	public ConnectionContext(ConnectionState initialState, List<SessionListener> sessionListeners) {
		this.initialState = initialState;
		this.sessionListeners = sessionListeners;
		state = null;
		buffer = new StringBuilder();
		isOpen = new AtomicBoolean(Boolean.TRUE);
	}

	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.textstream.ConnectionHandler#start()
	 */
	@Override
	public void start() {
		setState(initialState);
	}

	/**
	 * Changes to another state. The previous one is discarded. 
	 * When calling this method the new state is immediately started.
	 * 
	 * If an error happens while starting the new state, it is handled
	 * as any other connection error.
	 */
	public void setState(ConnectionState state) {
		// Assigned before start, so an error while starting is handled against the new state, and
		// dispose then aborts the state that failed. A start may itself call setState or dispose,
		// and the latest call wins.
		this.state = state;
		try {
			this.state.start(this);
		} catch (ConnectionException ex) {
			handleConnectionException(ex);
		}
	}

	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.textstream.ConnectionHandler#newData(java.lang.String)
	 */
	@Override
	public void newData(String data) {
		// Update internal buffer and notify to the current state
		buffer.append(data);
		try {
			// Data is appended before the state sees it. The state consumes what it can and leaves
			// the rest in the buffer for later calls.
			state.newData(this);
		} catch (ConnectionException ex) {
			handleConnectionException(ex);
		}
	}

	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.textstream.ConnectionHandler#setChannel(java.nio.channels.WritableByteChannel)
	 */
	@Override
	public void setChannel(WritableByteChannel channel) {
		// States use getChannel from start onward, so this is expected before start.
		this.channel = new MessageChannel(channel);
	}

	/**
	 * @return The internal data buffer. Should only be modified by
	 *         {@link ConnectionState} implementations
	 */
	public StringBuilder getBuffer() {
		return buffer;
	}

	/**
	 * @return The associated {@link MessageChannel}
	 */
	public MessageChannel getChannel() {
		return channel;
	}

	/**
	 * @return The active channel listeners
	 */
	public List<SessionListener> getSessionListeners() {
		return sessionListeners;
	}


	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.textstream.ConnectionHandler#dispose()
	 */
	@Override
	public void dispose() {
		// getAndSet makes dispose idempotent. AbortedState.start calls dispose again and must find
		// it already closed. The channel is closed before abort, so listeners notified by the
		// aborted state see a closed channel.
		if (isOpen.getAndSet(Boolean.FALSE)) {
			channel.close();
			state.abort(this);
		}
		
	}

	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.textstream.ConnectionHandler#timeout()
	 */
	@Override
	public void timeout() {
		try {
			state.timeout(this);
		} catch (ConnectionException ex) {
			handleConnectionException(ex);
		}		
	}

	/**
	 * @return The state timeout
	 */
	@Override
	public long getTimeoutPeriod() {
		// Ask again after each event: SessionState returns 0 with an empty buffer and 10000 ms
		// otherwise.
		return state.getTimeoutPeriod(this);
	}
	// ========================================================================
	// PRIVATE METHODS
	// ========================================================================

	/**
	 * Exception processing.
	 * 
	 * Transport errors (syntax, negotiation, timeout in negotiation and
	 * application errors) are logged and the connection is closed through
	 * {@link #dispose()}, which lets the current {@link ConnectionState}
	 * abort.
	 * 
	 * Any other error is reported to the other peer as an error message,
	 * without closing the channel.
	 * 
	 * @see #dispose()
	 */
	private void handleConnectionException(ConnectionException ex) {
		// These errors end the connection.
		switch (ex.getError()) {
		case ProtocolSyntaxError:
		case NegotiationError:
		case NegotiationFieldError:
		case NegotiationTimeout:
		case ApplicationError:
			logger.error("Closing connection on error: {}", ex.getError());
			dispose();
			break;

		// Other errors, such as MessageTimeout, MessageFieldError, UnknownPrefix and
		// UnavailableFeature, are reported to the peer and the connection stays open.
		default:
			// Send error response to the initiator. Does not close the channel
			JSONObject payload = new JSONObject();
			payload.put("code", ex.getErrorCode());
			payload.put("message", ex.getMessage());
			// id is sent only when the failing message carried one, so the peer can match the
			// error to it.
			if (ex.getMessageId() != null) {
				payload.put("id", ex.getMessageId());
			}
			
			try {
				channel.sendErrorMessage(payload);
			} catch (IOException ioException) {
				// Should not happen
				logger.error("Unexpected exception", ioException);
			}
		}
	}

}
