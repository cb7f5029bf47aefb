package com.gallato.asio.lib.api;

/** Completion of TCPSocket.connect. */
public interface IHandleConnect {

	void handle_connect(IOError error);
}
