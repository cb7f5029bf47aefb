package com.gallato.asio.lib.api;

/** Completion of Acceptor.accept; the socket is null on error. */
public interface IHandleAccept {

	void handle_accept(TCPSocket socket, IOError error);
}
