package com.evvelio.xjsp.session;

import com.evvelio.xjsp.errors.ConnError;
import com.evvelio.xjsp.errors.ConnectionException;
import com.evvelio.xjsp.features.FeatureHandler;
import com.evvelio.xjsp.features.FeatureMap;

import java.io.IOException;
import java.util.HashMap;

/**
 * The negotiation state processes the header messages from the server,
 * verifies that the protocol version is supported and extracts the
 * corresponding feature prefixes.
 * 
 * @see AbstractConnectionState
 */
public class ClientNegotiationState extends AbstractConnectionState {
	
	private final Negotiator negotiator;
	private final FeatureMap prefixes;
	
	public ClientNegotiationState(FeatureMap prefixes) {
		this.prefixes = prefixes;
		// The handler map is empty, so any feature listed in the server's header is rejected with
		// UnavailableFeature. ServerNegotiationState always answers with an empty features list.
		negotiator = new Negotiator(new HashMap<String, FeatureHandler>());
	}

	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.session.ConnectionState#start(com.evvelio.xjsp.session.ConnectionContext)
	 */
	@Override
	public void start(ConnectionContext context) throws ConnectionException {
		// Send XJSP header opening and message opening
		try {
			// The client speaks first, advertising its own prefixes. The server answers only after
			// reading this whole header.
			context.getChannel().sendFragment(negotiator.getOpeningFragment(prefixes));
		} catch (IOException ex) {
			throw new ConnectionException(ConnError.ApplicationError, ex.getMessage());
		}
	}

	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.session.ConnectionState#newData(com.evvelio.xjsp.session.ConnectionContext)
	 */
	@Override
	public void newData(ConnectionContext context) throws ConnectionException {
		NegotiationPhase phase = negotiator.processNegotiation(context.getBuffer());
		// The session uses the client's own prefixes. Messages already buffered after the server's
		// opening '[' wait for the next newData call, because setState does not process them.
		if (phase == NegotiationPhase.finished) {
			// Move to next state after negotiation process completes
			context.setState(new SessionState(prefixes));
		}
	}

}
