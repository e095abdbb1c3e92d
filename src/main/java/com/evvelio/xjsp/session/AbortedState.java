package com.evvelio.xjsp.session;

import com.evvelio.xjsp.errors.ConnectionException;
import com.evvelio.xjsp.features.Session;
import com.evvelio.xjsp.features.SessionListener;

/**
 * Connection final state after all data is exchanged or error processing finishes
 *
 * 
 * @see AbstractConnectionState
 */
public class AbortedState implements ConnectionState {
	
	private Session session;
	
	/**
	 * Abort state with no session.
	 */
	public AbortedState() {
		this(null);
	}
	
	/**
	 * Abort state for a particular session.
	 */
	public AbortedState(Session session) {
		this.session = session;
	}
	
	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.session.ConnectionState#start(com.evvelio.xjsp.session.ConnectionContext)
	 */
	@Override
	public void start(ConnectionContext context) throws ConnectionException {
		// Null when aborting before a session exists, as in negotiation, and then no listener is
		// notified.
		if (session != null) {
			for (SessionListener listener : context.getSessionListeners()) {
				listener.sessionDestroyed(session);
			}
		}
		
		// When reached from ConnectionContext.dispose, the open flag is already cleared and this
		// call does nothing more.
		context.dispose();
	}

	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.session.ConnectionState#newData(com.evvelio.xjsp.session.ConnectionContext)
	 */
	@Override
	public void newData(ConnectionContext context) throws ConnectionException {
		// Ignore new data. Both connections closed.
	}

	@Override
	public void timeout(ConnectionContext context) throws ConnectionException {
		// Ignore timeout events, since connection should be closed
	}

	@Override
	public long getTimeoutPeriod(ConnectionContext context) {
		// 0 disables the timeout.
		return 0;
	}

	/**
	 * dispose calls this when the context is already in this state, for example when this state's
	 * own start disposes a still open context.
	 */
	@Override
	public void abort(ConnectionContext context) {
		// Abort while aborting. No-op
	}

}
