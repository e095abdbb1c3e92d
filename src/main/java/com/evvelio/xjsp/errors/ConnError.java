package com.evvelio.xjsp.errors;

/**
 * Possible connection errors defined by the XJSP protocol.
 */
public enum ConnError {
    
    /** Syntax error, something in the fragment is not conformant with the protocol */
    ProtocolSyntaxError(100, "Syntax error: %s"),
    
    /* Negotiation errors */
    
    /** Unclassified negotiation error */
    NegotiationError(200, "Negotiation error: %s"),
    
    /** The negotiation fragment was missing a field or the field had an invalid value */
    NegotiationFieldError(201, "Missing/Invalid field: %s"),
    
    /** A requested feature is not available */
    UnavailableFeature(202, "Unavailable feature: %s"),
    
    /** Negotiation process does not finished in the allowed timeframe */
    NegotiationTimeout(203, "Negotiation aborted by timeout"),
    
    /* Communication errors */
    
    /** Invalid message error */
    InvalidMessage(400, "Invalid message: %s"),
    
    /** The message had a missing/invalid field */
    MessageFieldError(401, "Missing/Invalid field: %s"),
    
    /** Unknwown prefix in a message */
    UnknownPrefix(402, "Unknown '%s' prefix"),
    
    /** Message timeout */
    MessageTimeout(403, "Message timeout"),
    
    /* Others */
    
    /** Generic application error */
    ApplicationError(500, "Application error: %s");
    
    /**
     * Codes are grouped by hundreds: 1xx syntax, 2xx negotiation, 4xx communication, 5xx other.
     */
    private final int code;
    private final String format;
    
    ConnError(int code, String format) {
        this.code = code;
        this.format = format;
    }
     
    /**
     * Returns the formateed error message.
     * 
     * @param  args The arguments
     * @return The formated error message
     */
    public String format(Object ... args) {
        // This uses String.format. For example, UnknownPrefix.format("foo") gives "Unknown 'foo'
        // prefix". Extra arguments are ignored, but a format containing %s throws
        // MissingFormatArgumentException when no argument is given.
        return String.format(format, args);
    }
    
    /**
     * Returns this error code.
     * 
     * @return Error code
     */
    public int getCode() {
        return code;
    }
}
