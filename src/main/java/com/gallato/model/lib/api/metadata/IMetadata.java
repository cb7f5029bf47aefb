package com.gallato.model.lib.api.metadata;

/** Free text metadata of a model object. */
public interface IMetadata {

	/** Tells whether there is no text. */
	boolean isEmpty();

	/** Returns the text, or null. */
	String getText();
}
