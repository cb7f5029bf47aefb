package com.gallato.model.lib.api.event;

/** Thrown when a race cannot be read from its parameters. */
public class RaceLoadingException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Instantiates a new exception with a message. */
	public RaceLoadingException(String message) {
		super(message);
	}
}
