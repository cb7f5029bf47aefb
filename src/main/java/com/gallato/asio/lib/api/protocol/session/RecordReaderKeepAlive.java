package com.gallato.asio.lib.api.protocol.session;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleCustomCallback;
import com.gallato.asio.lib.api.IOError;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.protocol.session.IHandleKeepAliveError.KeepAliveError;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordFactory;
import com.gallato.asio.lib.api.record.RecordReader;

import java.io.DataInputStream;
import java.net.SocketTimeoutException;

/** Reads records until cancelled or failed, swallowing keep-alives; reports ReadTimeout when nothing arrived within the time-out. */
public class RecordReaderKeepAlive {

	private final TCPSocket socket;
	private volatile boolean cancelled = false;

	/** Starts reading on a helper thread; the handlers run on the socket's service thread. */
	public RecordReaderKeepAlive(final TCPSocket socket, final IRecordFactory factory, final IHandleReadRecordKeepAlive handler, final IHandleKeepAliveError errorHandler, final long timeoutMillis) {
		this.socket = socket;
		final IRecordFactory f = (header, body) -> header.getId() == WriterKeepAlive.KEEP_ALIVE.getId() ? WriterKeepAlive.KEEP_ALIVE : factory.read(header, body);
		Asio.background("asio-reader", () -> {
			try {
				DataInputStream in = socket.getInput((int) Math.min(timeoutMillis, Integer.MAX_VALUE));
				while (!cancelled) {
					final IRecord record = RecordReader.read(in, f);
					if (record != WriterKeepAlive.KEEP_ALIVE) {
						post(() -> handler.handle_read_record_keep_alive(record));
					}
				}
			} catch (SocketTimeoutException e) {
				post(() -> errorHandler.handle_keep_alive_error(new IOError("Read timeout"), KeepAliveError.ReadTimeout));
			} catch (Exception e) {
				final IOError error = new IOError(e.toString());
				post(() -> errorHandler.handle_keep_alive_error(error, KeepAliveError.ReadError));
			}
		});
	}

	private void post(final IHandleCustomCallback cb) {
		socket.getService().add_custom_callback(() -> {
			if (!cancelled) {
				cb.handle_custom_callback();
			}
		});
	}

	/** Stops reading and closes the socket; no handler is called afterwards. */
	public void cancel() {
		cancelled = true;
		socket.cancel();
	}
}
