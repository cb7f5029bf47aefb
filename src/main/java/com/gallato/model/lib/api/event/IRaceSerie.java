package com.gallato.model.lib.api.event;

import java.util.List;
import java.util.UUID;

/** A series of races. */
public interface IRaceSerie {

	/** Returns the id. */
	UUID getId();

	/** Returns the name. */
	String getName();

	List<IRace> getRaces();
}
