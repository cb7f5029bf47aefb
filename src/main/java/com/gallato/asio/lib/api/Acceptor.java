package com.gallato.asio.lib.api;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Accepts TCP connections on a port; its handlers run on the service's thread. */
public class Acceptor {

	private final IOService service;
	private final ServerSocket server;
	private IOException bindError = null;
	private volatile boolean cancelled = false;

	/** Listens on the port; the int argument is kept from the callers and unused. A bind failure fails each accept. */
	public Acceptor(IOService service, int port, int x) {
		this.service = service;
		ServerSocket s = null;
		try {
			s = new ServerSocket();
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress(port));
		} catch (IOException e) {
			bindError = e;
		}
		server = s;
	}

	/** Accepts one connection on a helper thread. */
	public void accept(final IHandleAccept handler) {
		Asio.background("asio-accept", () -> {
			Socket socket = null;
			IOError error = IOError.OK;
			try {
				if (bindError != null) {
					throw bindError;
				}
				socket = server.accept();
				socket.setTcpNoDelay(true);
			} catch (IOException e) {
				error = new IOError(e.toString());
			}
			final TCPSocket result = socket == null ? null : new TCPSocket(service, socket);
			final IOError resultError = error;
			service.add_custom_callback(() -> {
				if (cancelled && result != null) {
					result.cancel();
				}
				handler.handle_accept(cancelled ? null : result, cancelled ? IOError.CANCELLED : resultError);
			});
		});
	}

	/** Stops listening: a pending accept completes with a non-OK IOError. */
	public void cancel() {
		cancelled = true;
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}
}
