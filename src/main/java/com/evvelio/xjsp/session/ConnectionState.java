package com.evvelio.xjsp.session;

import com.evvelio.xjsp.errors.ConnectionException;

/**
 * A state in a connection.
 * 
 * The connection processes the data it gets as it is introduced in the
 * {@link ConnectionContext#newData(String)} method.
 * 
 * @see ConnectionContext
 */
public interface ConnectionState {

	/**
	 * The connection calls this method when a state change happens.
	 */
	void start(ConnectionContext context) throws ConnectionException;

	/**
	 * Called each time new data arrives to the connection. All input data 
	 * is in the data buffer in the channel context, which might not contain a
	 * complete JSON message.
	 */
	void newData(ConnectionContext context) throws ConnectionException;
	
	/**
	 * Gets called if the timeout expires for this state in the 
	 * {@link ConnectionContext}.
	 */
	void timeout(ConnectionContext context) throws ConnectionException;
	
	/**
	 * @return The timeout period for this connection state in miliseconds. 0 disables timeout
	 */
	long getTimeoutPeriod(ConnectionContext context);

	/**
	 * Calls when channel context is forcibly aborted
	 *
	 * @param context
	 */
	void abort(ConnectionContext context);
}
