package com.gallato.model.lib.api.event;

/** The status of a race; it travels as its int value. */
public enum RaceStatusType {
	HIDDEN(0), OFFLINE(1), ONLINE(2);

	private final int value;

	RaceStatusType(int value) {
		this.value = value;
	}

	/** Returns the int value. */
	public int getValue() {
		return value;
	}

	/** Returns the status of the int value; an unknown value is ONLINE, as in Race.setStatus(String). */
	public static RaceStatusType getStatus(int value) {
		for (RaceStatusType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return ONLINE;
	}
}
