/*
 * Receives the outcome of WriterKeepAlive.write on the service's thread.
 */
package com.gallato.asio.lib.api.protocol.session;

import com.gallato.asio.lib.api.IOError;

/** Completion of WriterKeepAlive.write. */
public interface IHandleWriteKeepAlive {

	void handle_write_keep_alive(IOError error);
}
