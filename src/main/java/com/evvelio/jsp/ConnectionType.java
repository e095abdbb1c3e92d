/*
 * Declares three constants naming kinds of connection: PUBLISHER, SUBSCRIBER and ROUTER.
 */
package com.evvelio.jsp;

public enum ConnectionType {

    PUBLISHER,
    SUBSCRIBER,
    ROUTER

}
