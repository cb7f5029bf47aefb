package com.gallato.model.lib.api.route;

import com.gallato.model.lib.api.metadata.IMetadataContainer;

import java.util.UUID;

/** A route of a race. */
public interface IRoute extends IMetadataContainer {

	/** Returns the id. */
	UUID getId();

	/** Returns the name. */
	String getName();
}
