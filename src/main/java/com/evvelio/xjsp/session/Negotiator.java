package com.evvelio.xjsp.session;

import com.evvelio.xjsp.errors.ConnError;
import com.evvelio.xjsp.errors.ConnectionException;
import com.evvelio.xjsp.features.DefaultFeatureMap;
import com.evvelio.xjsp.features.FeatureHandler;
import com.evvelio.xjsp.features.FeatureMap;
import com.evvelio.xjsp.json.JSONUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Encapsulates negotiation process logic
 * The negotiator works as a data processor   
 */
public class Negotiator {
	
	// Negotiation fields
	private static final String PROTOCOL = "xjsp";
	private static final String VERSION = "1.0";
	
	// Patterns to validate stanzas
	static final Pattern START_PATTERN = Pattern.compile("^\\s*\\{\\s*\"header\"\\s*:\\s*");
	/**
	 * Both patterns are anchored at the buffer head. Text before them is never skipped and only
	 * keeps negotiation from advancing.
	 */
	static final Pattern MESSAGE_PATTERN = Pattern.compile("^\\s*,\\s*\"messages\"\\s*:\\s*\\[\\s*");
	
	// Header of the XJSP stream
	static final String OPENING_FRAGMENT = "{\"header\": {"
			+ "\"protocol\": \"" + PROTOCOL + "\","
			+ "\"version\" : \"" + VERSION + "\","
			+ "\"features\": [%s]},"
			+ "\"messages\":[";

	private final Map<String, FeatureHandler> handlers;		// Supported feature handlers
	private final DefaultFeatureMap prefixes;				// Negotiated features
	private final JSONParser parser;						// JSON parser to retrieve fields
	
	/** Negotiation current Phase */
	private NegotiationPhase phase;
	
	/**
	 * Creates a new negotiator
	 *
	 * @param handlers The set of supported {@link FeatureHandler}
	 */
	public Negotiator(Map<String, FeatureHandler> handlers) {
		this.handlers = handlers;
		this.prefixes = new DefaultFeatureMap();
		parser = new JSONParser();
		phase = NegotiationPhase.start;
	}
	
	/**
	 * Continues negotiation process with the available data in the provided buffer.
	 * The negotiation phases are updated, and the used data is consumed from the buffer.
	 * 
	 * @return The updated phase of negotiation once the buffer does not contain
	 *         more data to continue.
	 */
	public NegotiationPhase processNegotiation(StringBuilder buffer) throws ConnectionException {
		NegotiationPhase newPhase;
		// Several phases may complete from one buffer. The loop stops when more data is needed or
		// once finished, which yields null. The phase is kept between calls, so partial data is
		// resumed later.
		while ((newPhase = consumeData(buffer)) != null) {
			phase = newPhase;
		}
		
		return phase;
	}
	
	/**
	 * @return The fragment of data to send to the remote peer.
	 */
	public String getOpeningFragment(FeatureMap featureMap) {
		// Builds entries like "p=ping", comma-separated, into the features array. An empty map
		// gives [].
		StringBuilder features = new StringBuilder();
		for (String prefix : featureMap.getAllPrefixes()) {
			if (features.length() > 0) {
				features.append(", ");
			}
			features.append("\"").append(prefix).append("=").append(featureMap.resolveFeature(prefix).getFeatureName()).append("\"");
		}
		
		return String.format(OPENING_FRAGMENT, features.toString());
	}
	
	/**
	 * @return The feature map of the features negotiated so far
	 */
	public FeatureMap getFeatures() {
		return prefixes;
	}

	/**
	 * Consumes the current phase data, and updates the buffer. 
	 * @return null if there is not enough data to progress in the phase, or
	 *         the new phase otherwise.
	 */
	private NegotiationPhase consumeData(StringBuilder buffer) throws ConnectionException {
		switch (phase) {
		case start:
			// Check for {"header" : in buffer head
			Matcher m = START_PATTERN.matcher(buffer);
			// Consumes up to the header value, leaving its '{' at the head for extractStanza.
			if (m.find()) {
				buffer.replace(0, m.end(), "");
				return NegotiationPhase.header;
			} else {
				return null;
			}
		case header:
			try {
				String header = JSONUtil.extractStanza(buffer);
				if (header == null) {
					return null;
				} else {
					Object jsonHeader = parser.parse(header);
					if (!(jsonHeader instanceof JSONObject)) {
						throw new ConnectionException(ConnError.ProtocolSyntaxError, "Invalid header");
					}
					// The header is validated before any prefix is mapped.
					validateHeader((JSONObject) jsonHeader);
					extractFeaturePrefixes((JSONObject) jsonHeader);
					return NegotiationPhase.messages;
				}
			} catch (ParseException ex) {
				// Invalid JSON parsing
				throw new ConnectionException(ConnError.ProtocolSyntaxError, "Invalid header: " + ex.getMessage());
			}
		case messages:
			// Check for ,"messages":[ fragment
			m = MESSAGE_PATTERN.matcher(buffer);
			// extractStanza stops right after the header's '}', so the ',' is still here. It is
			// consumed together with the opening '['.
			if (m.find()) {
				buffer.replace(0, m.end(), "");
				return NegotiationPhase.finished;
			} else {
				return null;
			}
		case finished:
			return null;
		default:
			// should never happen
			throw  new IllegalStateException("Unexpected exception");
		}
	}

	/**
	 * Process the negotiation header received from the initiator.
	 */
	private void validateHeader(JSONObject jsonHeader) throws ConnectionException {
		// Protocol negotiation
		Object protocol = jsonHeader.get("protocol");
		// The constant is compared first, so a missing field compares as null and is reported as
		// "null".
		if (!PROTOCOL.equals(protocol)) {
			throw new ConnectionException(ConnError.NegotiationFieldError, "Unknown protocol: " + protocol);
		}
		
		// Version negotiation
		Object version = jsonHeader.get("version");
		// Must be the JSON string "1.0". The number 1.0 parses as a Double and is rejected.
		if (!VERSION.equals(version)) {
			throw new ConnectionException(ConnError.NegotiationFieldError, "Unknown protocol version: " + version);
		}
		
		// Feature negotiation
		Object features = jsonHeader.get("features");
		if (!(features instanceof JSONArray)) {
			throw new ConnectionException(ConnError.NegotiationFieldError, "header.features");
		}
	}
	
	/**
	 * Extract feature prefixes from the XJSP header message received from the initiator
	 */
	private void extractFeaturePrefixes(JSONObject jsonHeader) throws ConnectionException {
		JSONArray features = (JSONArray) jsonHeader.get("features");
		
		for (Object feature : features) {
			if (!(feature instanceof String)) {
				throw new ConnectionException(ConnError.NegotiationFieldError, "header.features");
			}
			// "p=ping" gives prefix p and feature ping. "p=ping=x" still maps p to ping, while "p"
			// or "p=" has fewer than two parts and is rejected.
			String [] pair = ((String) feature).split("=");
			if (pair.length < 2) {
				throw new ConnectionException(ConnError.NegotiationFieldError, "header.features");
			}
			FeatureHandler handler = handlers.get(pair[1]);
			if (handler == null) {
				// UnavailableFeature is reported to the peer without closing the connection.
				throw new ConnectionException(ConnError.UnavailableFeature, pair[1]);
			}
			
			// Entries are mapped one at a time, so an error on a later entry leaves the earlier
			// ones mapped.
			prefixes.mapFeature(pair[0], handler);
		}
	}
}
