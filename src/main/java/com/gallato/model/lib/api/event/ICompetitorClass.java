package com.gallato.model.lib.api.event;

import com.gallato.util.lib.api.serialize.ISerializable;

import java.util.List;
import java.util.UUID;

/** A class of competitors. */
public interface ICompetitorClass extends ISerializable {

	/** Returns the id. */
	UUID getId();

	/** Returns the name. */
	String getName();

	String getDescription();

	List<ICompetitor> getCompetitors();
}
