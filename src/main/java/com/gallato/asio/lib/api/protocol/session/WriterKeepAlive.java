package com.gallato.asio.lib.api.protocol.session;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.Timer;
import com.gallato.asio.lib.api.protocol.session.IHandleKeepAliveError.KeepAliveError;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.RecordWriter;
import com.gallato.util.lib.api.Duration;

import java.nio.ByteBuffer;

/** Writes to a socket, adding a keep-alive record whenever nothing was written for its period. Used on the service's thread. */
public class WriterKeepAlive {

	/** The keep-alive record: id 0x10000002, empty body. */
	static final IRecord KEEP_ALIVE = new IRecord() {

		@Override
		public int getId() {
			return 0x10000002;
		}

		@Override
		public int getBodySize() {
			return 0;
		}

		@Override
		public void encodeBody(ByteBuffer buffer) {
		}
	};

	private final TCPSocket socket;
	private final IHandleKeepAliveError errorHandler;
	private final long period;
	private long lastWrite = System.currentTimeMillis();
	private Timer timer;
	private boolean cancelled = false;

	/** Starts the keep-alive timer. */
	public WriterKeepAlive(TCPSocket socket, IHandleKeepAliveError errorHandler, long keepAliveMillis) {
		this.socket = socket;
		this.errorHandler = errorHandler;
		this.period = keepAliveMillis;
		arm(period);
	}

	private void arm(long millis) {
		timer = Asio.waitFromNowOnce(socket.getService(), new Duration(millis, Duration.Unit.MILLISECONDS), error -> {
			if (error.isOK() && !cancelled) {
				long idle = System.currentTimeMillis() - lastWrite;
				if (idle >= period) {
					write(RecordWriter.allocate_and_encode(KEEP_ALIVE), writeError -> {
						if (!writeError.isOK()) {
							errorHandler.handle_keep_alive_error(writeError, KeepAliveError.WriteError);
						}
					});
					idle = 0;
				}
				arm(period - idle);
			}
		});
	}

	/** Writes the buffer; the handler runs on the service's thread unless cancelled before. */
	public void write(ByteBuffer buffer, final IHandleWriteKeepAlive handler) {
		lastWrite = System.currentTimeMillis();
		socket.write(buffer, error -> {
			if (!cancelled) {
				handler.handle_write_keep_alive(error);
			}
		});
	}

	/** Stops the keep-alives and closes the socket; no handler is called afterwards. */
	public void cancel() {
		cancelled = true;
		timer.cancel();
		socket.cancel();
	}
}
