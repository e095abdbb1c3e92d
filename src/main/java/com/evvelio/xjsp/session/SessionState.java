package com.evvelio.xjsp.session;

import com.evvelio.xjsp.errors.ConnError;
import com.evvelio.xjsp.errors.ConnectionException;
import com.evvelio.xjsp.features.FeatureHandler;
import com.evvelio.xjsp.features.FeatureMap;
import com.evvelio.xjsp.features.ImmutableMessage;
import com.evvelio.xjsp.features.Session;
import com.evvelio.xjsp.features.SessionListener;
import com.evvelio.xjsp.json.JSONUtil;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default connection state. After a connection iniates, almost all incoming data is
 * dispacthed to the feature handlers and the application until a stream end
 * message (]}) is received.
 * 
 * @see ConnectionState
 */
public class SessionState implements ConnectionState {
	
	private static final Logger logger = LoggerFactory.getLogger(SessionState.class);
	
	private final FeatureMap features;			// Supported feature handlers
	private Session session;					// The session for messages
	/**
	 * Set once the stream end is sent or received, so close does nothing afterwards.
	 */
	private AtomicBoolean closed;				// Active close flag

	/**
	 * Creates a session state associated to a particular feature set.
	 *
	 * @param features Supported feature handlers
	 */
	public SessionState(FeatureMap features) {
		this.features = features;
		this.session = null;
		this.closed = new AtomicBoolean();
	}
	
	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.session.ConnectionState#start(com.evvelio.xjsp.session.ConnectionContext)
	 */
	@Override
	public void start(final ConnectionContext context) throws ConnectionException {
		// Session.close from application code goes through this state's close, which switches to
		// ClosingState.
		session = new AbstractSession(context.getChannel(), features) {
			
			/**
			 * Closes the session stream
			 * 
			 * @see AbstractSession#close()
			 */
			@Override
			public void close() {
				SessionState.this.close(context);
			}
		};
		
		session.setAttribute("features", features);
		
		for (SessionListener listener : context.getSessionListeners()) {
			// Listeners see the session before any message is dispatched.
			listener.sessionCreated(session);
		}
	}

	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.session.ConnectionState#newData(com.evvelio.xjsp.session.ConnectionContext)
	 */
	@Override
	public void newData(ConnectionContext context) throws ConnectionException {
		JSONParser parser = new JSONParser();
		
		try {
			String stanza;
			// Extracts every complete stanza in the buffer. An exception on one stanza stops the
			// loop, and the stanzas after it stay buffered until the next newData call.
			while ((stanza = JSONUtil.extractStanza(context.getBuffer())) != null) {
				if ("]}".equals(stanza)) {
					// Close message received. Forcefully close the 
					// connection.
					try {
						// The peer closed its stream, so we answer with our own "]}". The finally
						// block disposes and notifies listeners even if the write fails.
						context.getChannel().sendFragment("]}");
					} catch (IOException ex) {
						throw new ConnectionException(ConnError.ApplicationError, ex.getMessage());
					} finally {
						closed.set(Boolean.TRUE);
						context.dispose();
						removeListeners(context);
					}
				} else {
					// Regular message received.
					try {
						Object json = parser.parse(stanza);
						if (!(json instanceof JSONObject)) {
							throw new ConnectionException(ConnError.ProtocolSyntaxError, "Invalid stanza");
						}
						handleMessage((JSONObject) json, context);
					} catch (ParseException ex) {
						throw new ConnectionException(ConnError.ProtocolSyntaxError, "Invalid stanza: " + ex.getMessage());
					}
				}
			}
		} catch (ParseException ex) {
			// Raised by extractStanza for a char that cannot start a stanza.
			throw new ConnectionException(ConnError.ProtocolSyntaxError, ex.getMessage());
		}
	}
	
	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.session.ConnectionState#getTimeoutPeriod(com.evvelio.xjsp.session.ConnectionContext)
	 */
	@Override
	public long getTimeoutPeriod(ConnectionContext context) {
		/**
		 * <p>If the buffer is empty, no timeout is given. Otherwise, a timeout of 10s
		 * is assigned to partial incoming stanzas.</p>
		 * 
		 */
		if (context.getBuffer().toString().isEmpty()) {
			// 0 disables the timeout while idle between stanzas.
			return 0L;
		} else {
			// 10000 ms for a partial stanza to complete.
			return 10L * 1000;
		}
	}
	
	/**
	 * An incomplete message at the moment of timeout results in a {@link ConnError#MessageTimeout}
	 * error. When such error occurs, the buffer is flushed and the incomplete message is
	 * discarded.
	 * 
	 * @see com.evvelio.xjsp.session.ConnectionState#timeout(com.evvelio.xjsp.session.ConnectionContext)
	 */
	@Override
	public void timeout(ConnectionContext context) throws ConnectionException {
		// Clearing the buffer means the next data must start a new stanza. MessageTimeout is not a
		// closing error, so the peer gets an error message and the connection stays open.
		if (!context.getBuffer().toString().isEmpty()) {
			// Discard the content buffer 
			context.getBuffer().setLength(0);
			
			// Notify a MessageTimeout error
			throw new ConnectionException(ConnError.MessageTimeout);
		}
	}

	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.session.ConnectionState#abort(com.evvelio.xjsp.session.ConnectionContext)
	 */
	@Override
	public void abort(ConnectionContext context) {
		// Passes the session so that AbortedState notifies sessionDestroyed.
		context.setState(new AbortedState(session));
	}

	// ========================================================================
	// PRIVATE METHODS
	// ========================================================================
	
	/**
	 * Processes the incoming message and routes it through the associated feature handlers.
	 * @throws ConnectionException if the message is not recognized or could not be processed 
	 */
	private void handleMessage(JSONObject json, ConnectionContext context) throws ConnectionException {
    	// Only key presence is checked, so a JSON null id passes and is accepted below.
    	hasFields(json, new String[] {"type", "id", "message"});
    	
    	Object typeField = json.get("type");
    	if (!(typeField instanceof String)) {
    		throw new ConnectionException(ConnError.MessageFieldError, "type");
    	}
		// "p:ping" gives prefix p and type ping. "p" and "p:a:b" are rejected.
		String [] type = ((String) typeField).split(":");
    	if (type.length != 2) {
    		throw new ConnectionException(ConnError.MessageFieldError, "type");
    	}
    	
    	// Extract information from message
    	FeatureHandler feature = features.resolveFeature(type[0]);
    	if (feature == null) {
    		throw new ConnectionException(ConnError.UnknownPrefix, type[0]);
    	}
    	
    	Object id = json.get("id");
    	if (id != null && !(id instanceof String)) {
    		throw new ConnectionException(ConnError.MessageFieldError, "id");
    	}
    	
    	// The message names the resolved feature, not the prefix the peer used. The "message"
    	// value is passed as it is, whatever its JSON type.
    	@SuppressWarnings("unchecked")
		ImmutableMessage message = new ImmutableMessage(feature.getFeatureName(), type[1], 
    			json.get("message"),(String) id);
			// Direct call to the message handler
    	try {
    		// Any exception, a ConnectionException from the handler included, becomes
    		// ApplicationError, which closes the connection.
    		feature.handleMessage(message, session);
    	} catch (Exception ex) {
    		// Failures in a feature handler are reported as application errors
    		logger.warn("Application error when handling message {}", message, ex);
    		throw new ConnectionException(ConnError.ApplicationError, ex.getMessage());
    	}
	}
	
	/**
	 * Closes connection.
	 *
	 * 1. The state changes to {@link ClosingState}.
	 * 2. Closing message is sent
	 * 3. All listeners are notified about the closing
	 */
	private synchronized void close(ConnectionContext context) {
		// Only the first close switches to ClosingState, and only if the peer has not already
		// closed. ClosingState sends "]}" before the listeners are told.
		if(!closed.getAndSet(Boolean.TRUE)) {
			context.setState(new ClosingState());
			removeListeners(context);
		}
	}

	/**
	 * Notifies all the listeners about the session closing.
	 */
	private void removeListeners(ConnectionContext context) {
		for (SessionListener listener : context.getSessionListeners()) {
			listener.sessionDestroyed(session);
		}
	}
	
    /**
     * Check if the message contains all the required fields.
     * 
     * @param keys Array of required fields.
     * @throws ConnectionException if a required field is missing.
     */
    private static void hasFields(JSONObject json, String [] keys) throws ConnectionException {
        for (String key : keys) {
        	// containsKey is used, so a key present with a null value passes.
        	if(!json.containsKey(key)) {
        		throw new ConnectionException(ConnError.MessageFieldError, key);
        	}
        }
    }
	
}
