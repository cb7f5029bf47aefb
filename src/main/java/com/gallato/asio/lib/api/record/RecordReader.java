package com.gallato.asio.lib.api.record;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IOError;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.protocol.RecordInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Reads records from a socket. */
public class RecordReader {

	/** Reads one record on a helper thread; the handler runs on the socket's service thread. */
	public static void readOneRecord(final TCPSocket socket, final IRecordFactory factory, final IHandleReadRecord handler) {
		Asio.background("asio-read", () -> {
			IRecord record = null;
			IOError error = IOError.OK;
			try {
				record = read(socket.getInput(0), factory);
			} catch (Exception e) {
				error = new IOError(e.toString());
			}
			final IRecord result = record;
			final IOError resultError = error;
			socket.getService().add_custom_callback(() -> {
				if (socket.cancelled()) {
					handler.handle_read_record(null, IOError.CANCELLED);
				} else {
					handler.handle_read_record(result, resultError);
				}
			});
		});
	}

	/** Blocks until one whole record is read and decodes it with the factory. */
	public static IRecord read(DataInputStream in, IRecordFactory factory) throws IOException {
		int id = in.readInt();
		int size = in.readInt();
		if (size < RecordWriter.HEADER_SIZE) {
			throw new IOException("Bad record size " + size);
		}
		byte[] body = new byte[size - RecordWriter.HEADER_SIZE];
		in.readFully(body);
		return factory.read(new RecordInfo(id, size), ByteBuffer.wrap(body));
	}
}
