package com.gallato.model.lib.api.metadata;

/** An object with metadata, whose text is also read as properties. */
public interface IMetadataContainer {

	/** Returns the metadata. */
	IMetadata getMetadata();

	/** Returns the property read from the metadata text, or null. */
	Object getProperty(String propertyName);
}
