package com.gallato.asio.lib.api;

/** Completion of TCPSocket.write. */
public interface IHandleWrite {

	void handle_write(IOError error);
}
