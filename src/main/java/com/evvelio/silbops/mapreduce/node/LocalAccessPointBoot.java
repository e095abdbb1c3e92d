/*
 * An access-point boot whose input does nothing on init or destroy. It keeps the queuing operator
 * passed to createInput, and getOperator returns null until that call has run.
 */
package com.evvelio.silbops.mapreduce.node;

import com.evvelio.silbops.mapreduce.operators.Operator;
import com.evvelio.silbops.mapreduce.stream.Input;

public class LocalAccessPointBoot extends AccessPointBoot {

	private Operator operator;

	@Override
	protected Input createInput(Operator queuing) {
		this.operator = queuing;
		return new Input() {
			@Override
			public void init() {

			}

			@Override
			public void destroy() {

			}
		};
	}

	public Operator getOperator() {
		return this.operator;
	}

}
