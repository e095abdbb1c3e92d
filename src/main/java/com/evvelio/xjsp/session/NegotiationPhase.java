package com.evvelio.xjsp.session;

/**
 * The phases of the header negotiation: waiting for the header's start, reading the header,
 * waiting for the messages array, done.
 */
public enum NegotiationPhase {
	start, header, messages, finished
}
