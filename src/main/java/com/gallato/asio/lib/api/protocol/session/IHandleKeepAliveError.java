package com.gallato.asio.lib.api.protocol.session;

import com.gallato.asio.lib.api.IOError;

/** Failure of a keep-alive session (reader or writer). */
public interface IHandleKeepAliveError {

	/** The kinds of keep-alive failure. */
	enum KeepAliveError {
		/** Nothing arrived within the read time-out. */
		ReadTimeout,
		/** Reading failed or the peer closed the connection. */
		ReadError,
		/** Writing a keep-alive record failed. */
		WriteError
	}

	/** Called once on the service's thread when the session fails. */
	void handle_keep_alive_error(IOError error, KeepAliveError type);
}
