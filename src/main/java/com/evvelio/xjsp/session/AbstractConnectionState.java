package com.evvelio.xjsp.session;

import com.evvelio.xjsp.errors.ConnectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common abstract superclass for channel states.
 * Manages negotiation timeouts and common default behavior.
 */
abstract class AbstractConnectionState implements ConnectionState {
	
	private static final Logger logger = LoggerFactory.getLogger(AbstractConnectionState.class);
	
	/**
	 * Sets a timeout at 10s for negotiation phase completion
	 *
	 * @see com.evvelio.xjsp.session.ConnectionState#getTimeoutPeriod(com.evvelio.xjsp.session.ConnectionContext)
	 */
	@Override
	public long getTimeoutPeriod(ConnectionContext context) {
		// 10000 ms. This applies to the negotiation and closing states, which do not override it.
		return 10L * 1000;		// 10s
	}

	/**
	 * If negotiation state is active for 10s, the error is logged and the
	 * connection is disposed.
	 * 
	 * @see com.evvelio.xjsp.session.ConnectionState#timeout(com.evvelio.xjsp.session.ConnectionContext)
	 */
	@Override
	public void timeout(ConnectionContext context) throws ConnectionException {
		logger.error("Expired timeout in negotiation");
		// Disposes directly instead of throwing, so no error message is sent to the peer.
		context.dispose();
	}
	
	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.session.ConnectionState#abort(com.evvelio.xjsp.session.ConnectionContext)
	 */
	@Override
	public void abort(ConnectionContext context) {
		// No session exists before SessionState, so no listener is notified.
		context.setState(new AbortedState());
	}

}
