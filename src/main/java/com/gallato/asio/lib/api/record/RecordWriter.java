package com.gallato.asio.lib.api.record;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/** Encodes records into buffers ready for writing. */
public class RecordWriter {

	/** Size of a record header: int id, int record size. */
	public static final int HEADER_SIZE = 8;

	/** Encodes one record; the buffer is flipped, ready to write. */
	public static ByteBuffer allocate_and_encode(IRecord record) {
		return allocate_and_encode(Collections.singletonList(record));
	}

	/** Encodes records one after the other; the buffer is flipped, ready to write. */
	public static ByteBuffer allocate_and_encode(List<? extends IRecord> records) {
		int total = 0;
		for (IRecord r : records) {
			total += HEADER_SIZE + r.getBodySize();
		}
		ByteBuffer buffer = ByteBuffer.allocate(total);
		for (IRecord r : records) {
			int size = HEADER_SIZE + r.getBodySize();
			int end = buffer.position() + size;
			buffer.putInt(r.getId()).putInt(size);
			r.encodeBody(buffer);
			if (buffer.position() != end) {
				throw new IllegalStateException("Body size mismatch in " + r);
			}
		}
		buffer.flip();
		return buffer;
	}
}
