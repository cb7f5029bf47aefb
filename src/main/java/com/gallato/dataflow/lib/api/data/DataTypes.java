package com.gallato.dataflow.lib.api.data;

/** The data types and their kinds. */
public class DataTypes {

	public static final int POSITIONS = 18;
	public static final int SNAPPED_POSITIONS = 19;
	public static final int CONTROL_POSITIONS = 20;
	public static final int RACE_MESSAGES = 21;
	public static final int OFFSET_POSITIONS = 22;
	public static final int CONTROL_PASSINGS = 34;
	public static final int ROUTE_CHANGES = 35;
	/** Online (GMS) messages, keyed by object id. */
	public static final int ONLINE_MESSAGES = 50;

	/** Whether the type is a sequence of timed items. */
	public static boolean isSequenceTimeType(int type) {
		switch (type) {
			case POSITIONS: case SNAPPED_POSITIONS: case CONTROL_POSITIONS: case RACE_MESSAGES:
			case OFFSET_POSITIONS: case CONTROL_PASSINGS: case ROUTE_CHANGES:
				return true;
		}
		return false;
	}

	/** Whether the type keeps the latest item per object id. */
	public static boolean isLatestType(int type) {
		return type == ONLINE_MESSAGES;
	}
}
