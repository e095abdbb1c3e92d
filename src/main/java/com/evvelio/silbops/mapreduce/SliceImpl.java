package com.evvelio.silbops.mapreduce;

import com.evvelio.silbops.mapreduce.operators.OperatorType;

import java.util.Objects;

/**
 * A slice by operator type and slice id. The broadcast slice of a type has an id no numbered
 * slice can have.
 */
public class SliceImpl implements Slice {

	private static final long serialVersionUID = 1L;
	private static final int BROADCAST_ID = -1;

	private final OperatorType operatorType;
	private final int sliceID;

	public SliceImpl(OperatorType operatorType, int sliceID) {
		this(sliceID, operatorType);
		if (sliceID < 0) {
			throw new IllegalArgumentException("Negative slice ID: " + sliceID);
		}
	}

	/**
	 * Takes any id, the broadcast one included.
	 */
	private SliceImpl(int sliceID, OperatorType operatorType) {
		this.operatorType = Objects.requireNonNull(operatorType, "OperatorType is null");
		this.sliceID = sliceID;
	}

	public static Slice getBroadcast(OperatorType operatorType) {
		return new SliceImpl(BROADCAST_ID, operatorType);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SliceImpl) {
			SliceImpl other = (SliceImpl) obj;
			return operatorType == other.operatorType && sliceID == other.sliceID;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 31 * operatorType.ordinal() + sliceID;
	}

	@Override
	public String toString() {
		return "Slice[OperatorType=" + operatorType
				+ (sliceID == BROADCAST_ID ? ", broadcast]" : ", SliceID=" + sliceID + "]");
	}
}
