/*
 * Routes each message to the slice its selector picks from that message and sends it on the output
 * stream; the prev slice plays no part.
 */
package com.evvelio.silbops.mapreduce.operators;

import com.evvelio.silbops.mapreduce.Slice;
import com.evvelio.silbops.mapreduce.message.Message;
import com.evvelio.silbops.mapreduce.selectors.Selector;
import com.evvelio.silbops.mapreduce.stream.Stream;

import java.util.Objects;

public class AccessPoint implements Operator {
	private Selector matcherSelector;
	private Stream output;

	public AccessPoint(Selector selector, Stream output) {
		// Both collaborators are required, so a null fails here with the given text instead of
		// later inside process.
		this.matcherSelector = Objects.requireNonNull(selector, "Selector is null.");
		this.output = Objects.requireNonNull(output, "Stream is null.");
	}

	@Override
	public void process(Slice prev, Message message) {
		Slice slice = matcherSelector.getSlice(message);
		output.send(slice, message);
	}

}
