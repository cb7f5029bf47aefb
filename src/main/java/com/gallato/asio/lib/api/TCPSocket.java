package com.gallato.asio.lib.api;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

/** A TCP socket of an IOService; its completion handlers run on the service's thread. */
public class TCPSocket {

	private final IOService service;
	private final Socket socket;
	private volatile boolean cancelled = false;
	private DataInputStream input;

	/** Instantiates an unconnected socket; the int argument is kept from the callers and unused. */
	public TCPSocket(IOService service, int x) {
		this(service, new Socket());
	}

	TCPSocket(IOService service, Socket socket) {
		this.service = service;
		this.socket = socket;
	}

	/** The service running this socket's handlers. */
	public IOService getService() {
		return service;
	}

	/** Connects on a helper thread; the handler gets a non-OK error on failure or cancel. */
	public void connect(final SocketAddress address, final IHandleConnect handler) {
		Asio.background("asio-connect", () -> {
			IOError error = IOError.OK;
			try {
				socket.connect(address);
				socket.setTcpNoDelay(true);
			} catch (IOException e) {
				error = new IOError(e.toString());
			}
			final IOError result = error;
			service.add_custom_callback(() -> handler.handle_connect(cancelled ? IOError.CANCELLED : result));
		});
	}

	/** Writes the whole buffer; the handler runs on the service's thread afterwards. */
	public void write(ByteBuffer buffer, final IHandleWrite handler) {
		IOError error = IOError.OK;
		if (cancelled) {
			error = IOError.CANCELLED;
		} else {
			try {
				byte[] bytes = new byte[buffer.remaining()];
				buffer.get(bytes);
				socket.getOutputStream().write(bytes);
			} catch (IOException e) {
				error = new IOError(e.toString());
			}
		}
		final IOError result = error;
		service.add_custom_callback(() -> handler.handle_write(cancelled ? IOError.CANCELLED : result));
	}

	/** The socket's input for blocking reads on a helper thread, with a read time-out (0 for none). */
	public synchronized DataInputStream getInput(int timeoutMillis) throws IOException {
		if (input == null) {
			input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		}
		socket.setSoTimeout(timeoutMillis);
		return input;
	}

	/** Checks whether cancel() was called. */
	public boolean cancelled() {
		return cancelled;
	}

	/** Closes the socket: pending operations complete with a non-OK IOError. */
	public void cancel() {
		cancelled = true;
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
