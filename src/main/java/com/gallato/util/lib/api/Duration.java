package com.gallato.util.lib.api;

/** A length of time given in a unit. */
public class Duration {

	/** The units a duration may be given in, each with its length in milliseconds. */
	public enum Unit {
		MILLISECONDS(1L), SECONDS(1000L), MINUTES(60000L);

		private final long millis;

		Unit(long millis) {
			this.millis = millis;
		}
	}

	private final long value;
	private final Unit unit;

	/** Instantiates a new duration of value units. */
	public Duration(long value, Unit unit) {
		this.value = value;
		this.unit = unit;
	}

	/** Returns the duration in milliseconds. */
	public long inMillis() {
		return value * unit.millis;
	}

	@Override
	public String toString() {
		return value + " " + unit;
	}
}
