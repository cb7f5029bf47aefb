package com.gallato.asio.lib.api.record;

import java.nio.ByteBuffer;

/** Decodes received records. */
public interface IRecordFactory {

	/** Decodes the record of the given header from its body (position 0, limit the body size); null if unknown. */
	IRecord read(IRecordHeader header, ByteBuffer body);
}
