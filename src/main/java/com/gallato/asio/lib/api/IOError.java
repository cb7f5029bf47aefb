package com.gallato.asio.lib.api;

/** The outcome of an I/O operation. */
public class IOError {

	/** Success. */
	public static final IOError OK = new IOError(null);

	/** The operation was cancelled. */
	public static final IOError CANCELLED = new IOError("Operation cancelled");

	private final String message;

	/** Instantiates an error with its message; a null message means OK. */
	public IOError(String message) {
		this.message = message;
	}

	/** Checks whether the operation succeeded. */
	public boolean isOK() {
		return message == null;
	}

	@Override
	public String toString() {
		return message == null ? "OK" : message;
	}
}
