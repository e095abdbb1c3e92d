package com.evvelio.xjsp.session;

import com.evvelio.xjsp.errors.ConnError;
import com.evvelio.xjsp.errors.ConnectionException;
import com.evvelio.xjsp.features.DefaultFeatureMap;
import com.evvelio.xjsp.features.FeatureHandler;

import java.io.IOException;
import java.util.Map;

/**
 * The negotiation state processes the header messages from the client,
 * verifies that the protocol version is supported and extracts the
 * corresponding feature prefixes.
 * 
 * @see AbstractConnectionState
 */
public class ServerNegotiationState extends AbstractConnectionState {

	private final Negotiator negotiator;

	/**
	 * Creates a negotiation state with a particular set of features to support
	 */
	public ServerNegotiationState(Map<String, FeatureHandler> handlers) {
		this.negotiator = new Negotiator(handlers);
	}

	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.session.ConnectionState#start(com.evvelio.xjsp.session.ConnectionContext)
	 */
	@Override
	public void start(ConnectionContext context) throws ConnectionException {
		// Client initial message is the XJSP header. Nothing to do when channel open
	}

	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.session.ConnectionState#newData(com.evvelio.xjsp.session.ConnectionContext)
	 */
	@Override
	public void newData(ConnectionContext context) throws ConnectionException {
		NegotiationPhase phase = negotiator.processNegotiation(context.getBuffer());
		
		// Messages already buffered after the client's opening '[' wait for the next newData call,
		// because setState does not process them.
		if (phase == NegotiationPhase.finished) {
			try {
				// The reply always advertises an empty features list, which is the only list the
				// client's negotiator accepts. It is sent before the state change, so it precedes
				// anything the session sends.
				context.getChannel().sendFragment(negotiator.getOpeningFragment(new DefaultFeatureMap()));
				
				// Move to next state after negotiation process completes
				context.setState(new SessionState(negotiator.getFeatures()));				
			} catch (IOException ex) {
				// I/O error writting to the socket
				throw new ConnectionException(ConnError.ApplicationError, ex.getMessage());
			}
		}
	}
	
}
