package com.gallato.asio.lib.api.record;

import java.nio.ByteBuffer;

/** A record on the wire: an 8-byte header (int id, int record size) followed by its body. */
public interface IRecord {

	/** The record id written in the header (type, and any reference number in its low bits). */
	int getId();

	/** The number of body bytes that encodeBody writes. */
	int getBodySize();

	/** Writes exactly getBodySize() bytes of body at the buffer's position. */
	void encodeBody(ByteBuffer buffer);
}
