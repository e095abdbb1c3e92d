package com.evvelio.silbops.mapreduce.stream.socket;

import java.io.IOException;
import java.io.Serializable;

/**
 * Where a stream writes the messages for one slice.
 */
public interface Output {

    void write(Serializable object) throws IOException;

    void close() throws IOException;
}
