/*
 * Receives a ReadThread's messages; close ends a session with a handshake, error ends it after a
 * failure.
 */
package com.evvelio.jsp;

public interface MessageListener {

    public void handleMessage(Message msg);

    public void close();

    public void error();

}
