package com.evvelio.silbops.mapreduce.operators;

import com.evvelio.silbops.mapreduce.managers.Paths;

/**
 * The layers of the topology, in the order messages flow through them, with their ZooKeeper paths.
 */
public enum OperatorType {
	ACCESS_POINT(Paths.ACCESS_POINT),
	MATCHER(Paths.MATCHER),
	EXIT_POINT(Paths.EXIT_POINT),
	CONNECTION_POINT(Paths.CONNECTION_POINT);

	private final String path;

	OperatorType(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The type whose path is the first segment of the given one, e.g. "/exitpoint/slice-005".
	 */
	public static OperatorType getOperatorType(String path) {
		String first = "/" + path.split("/")[1];
		for (OperatorType type : values()) {
			if (type.path.equals(first)) {
				return type;
			}
		}
		throw new IllegalArgumentException("No operator type for " + path);
	}
}
