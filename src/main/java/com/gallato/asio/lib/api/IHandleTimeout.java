package com.gallato.asio.lib.api;

/** Completion of a Timer: OK when due, non-OK when cancelled. */
public interface IHandleTimeout {

	void handle_timeout(IOError error);
}
