package com.evvelio.xjsp.textstream;

import java.nio.channels.WritableByteChannel;

/**
 * Receives the events of a text connection. setChannel comes first, then start, then newData
 * with each piece of text read and timeout whenever getTimeoutPeriod() milliseconds pass with no
 * data (0 disables it; it is asked again after each event), and dispose once the connection ends.
 */
public interface ConnectionHandler {

	void setChannel(WritableByteChannel channel);

	void start();

	void newData(String data);

	void timeout();

	long getTimeoutPeriod();

	void dispose();
}
