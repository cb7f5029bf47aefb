package com.gallato.dataflow.lib.api;

/** The Class ProviderCreationException. */
@SuppressWarnings("serial")
public class ProviderCreationException extends Exception {

	/** Wraps the cause of the failure. */
	public ProviderCreationException(Throwable cause) {
		super(cause);
	}
}
