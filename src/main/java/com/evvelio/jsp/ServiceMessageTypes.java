/*
 * Constants for admin messages: ADMIN is the type name, and CLOSE and CLOSEACK are the
 * close-handshake payloads.
 */
package com.evvelio.jsp;

public enum ServiceMessageTypes {

    ADMIN,
    CLOSE,
    CLOSEACK

}
