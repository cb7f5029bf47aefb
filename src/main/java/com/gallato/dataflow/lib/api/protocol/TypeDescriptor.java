package com.gallato.dataflow.lib.api.protocol;

import java.util.UUID;

/** Addresses a data stream: event, optional race and data type. */
public class TypeDescriptor {

	private final UUID event;
	private final UUID race;
	private final int type;

	/** A stream of the event. */
	public TypeDescriptor(UUID event, int type) {
		this(event, null, type);
	}

	/** A stream of the race of the event; race may be null. */
	public TypeDescriptor(UUID event, UUID race, int type) {
		this.event = event;
		this.race = race;
		this.type = type;
	}

	public UUID getEvent() {
		return event;
	}

	public UUID getRace() {
		return race;
	}

	public int getType() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TypeDescriptor)) {
			return false;
		}
		TypeDescriptor d = (TypeDescriptor) o;
		return type == d.type && eq(event, d.event) && eq(race, d.race);
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		return (31 * (event == null ? 0 : event.hashCode()) + (race == null ? 0 : race.hashCode())) * 31 + type;
	}

	@Override
	public String toString() {
		return "[" + event + (race != null ? " " + race : "") + " " + type + "]";
	}
}
