package com.evvelio.silbops.mapreduce.stream.socket;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.SliceData;

import java.io.IOException;

/**
 * Creates the output to a slice: a JSP connection to its host and port.
 */
public class OutputFactory {

    public Output newOutput(Slice self, SliceData target) throws IOException {
        return new JSPOutput(self, target.getHost(), target.getPort());
    }
}
