package com.gallato.model.lib.api.event;

/** Thrown when a model cannot be built; the cause tells why. */
public class CreateModelException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Instantiates a new exception with its cause. */
	public CreateModelException(Throwable cause) {
		super(cause);
	}
}
