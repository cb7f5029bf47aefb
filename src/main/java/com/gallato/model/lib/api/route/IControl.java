package com.gallato.model.lib.api.route;

import com.gallato.model.lib.api.metadata.IMetadataContainer;
import com.gallato.util.lib.api.serialize.ISerializable;

import java.util.UUID;

/** A control (mark or gate) of an event. */
public interface IControl extends IMetadataContainer, ISerializable {

	/** Returns the id. */
	UUID getId();

	/** Returns the name. */
	String getName();
}
