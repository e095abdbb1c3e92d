package com.evvelio.xjsp.session;

import com.evvelio.xjsp.errors.ConnError;
import com.evvelio.xjsp.errors.ConnectionException;
import com.evvelio.xjsp.json.JSONUtil;

import java.io.IOException;

import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closing state. Waits for the other peer to reply before closing the connection 
 * 
 * @see AbstractConnectionState
 */
public class ClosingState extends AbstractConnectionState {
	
	private static final Logger logger = LoggerFactory.getLogger(ClosingState.class);
		
	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.session.ConnectionState#start(com.evvelio.xjsp.session.ConnectionContext)
	 */
	@Override
	public void start(ConnectionContext context) throws ConnectionException {
		// Send message stream closing
		try {
			// Closes our messages array and the outer object. The inherited 10 s timeout disposes
			// the connection if the peer never answers.
			context.getChannel().sendFragment("]}");
		} catch (IOException ex) {
			throw new ConnectionException(ConnError.ApplicationError, ex.getMessage());
		}
	}
	
	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.session.ConnectionState#newData(com.evvelio.xjsp.session.ConnectionContext)
	 */
	@Override
	public void newData(ConnectionContext context) {
		// A complete reply, an unexpected stanza and a syntax error all end the same way, with the
		// connection disposed. Only an incomplete stanza keeps waiting.
		try {
			String expr = JSONUtil.extractStanza(context.getBuffer());
			if (expr == null) {
				// Wait for more data
				return;
			}
			if (!"]}".equals(expr)) {
				logger.error("Unexpected message when closing the connection: '{}'", expr);
			}
		} catch (ParseException ex) {
			logger.error("Syntax error when closing the connection: '{}'", ex.getMessage(), ex);
		}
		
		// Messages stream is closed. Close the connection
		context.dispose();
	}

}
