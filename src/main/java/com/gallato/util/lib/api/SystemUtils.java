package com.gallato.util.lib.api;

import java.util.UUID;

/** System-wide values. */
public final class SystemUtils {

	/** Identifies this running program; chosen at random when the class loads. */
	public static final UUID globalUUID = UUID.randomUUID();

	private SystemUtils() {
	}
}
