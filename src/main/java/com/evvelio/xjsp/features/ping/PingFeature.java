package com.evvelio.xjsp.features.ping;

import com.evvelio.xjsp.features.FeatureHandler;
import com.evvelio.xjsp.features.Message;
import com.evvelio.xjsp.features.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Keep alive feature</p>
 *
 * 
 */
public class PingFeature implements FeatureHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(PingFeature.class);
	
	public PingFeature() {

	}

	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.features.FeatureHandler#handleMessage(com.evvelio.xjsp.features.Message, com.evvelio.xjsp.features.Session)
	 */
	@Override
	public void handleMessage(Message message, Session session) throws Exception {
		// Ping feature processing
		logger.info("Received message: {}", message);
		// A ping is answered with a pong on the same feature, carrying the same payload. onPing
		// runs first, so an exception from it means no pong is sent. Types other than ping and
		// pong are ignored.
		if("ping".equals(message.getMessageType())) {
			onPing(message.getPayload());
			session.sendMessage(message.getFeature(), "pong", message.getPayload());
		} else if ("pong".equals(message.getMessageType())) {
			onPong(message.getPayload());
		}
	}
	
	/*(non-Javadoc)
	 * @see com.evvelio.xjsp.features.FeatureHandler#getFeatureName()
	 */
	@Override
	public String getFeatureName() {
		// Negotiator.getOpeningFragment advertises this name after the '=' of each feature entry,
		// and the peer looks up its handler by that name.
		return "ping";
	}
	
	
	/**
	 * 
	 * Method that can be implemented by subclasses to notify the reception of pong messages.
	 * 
	 * @param payload - message payload
	 */
	public void onPong(Object payload) { }
	
	/**
	 * 
	 * Method that can be implemented by subclasses to notify the reception of ping messages.
	 * 
	 * @param payload - message payload
	 */
	public void onPing(Object payload) { }


}
