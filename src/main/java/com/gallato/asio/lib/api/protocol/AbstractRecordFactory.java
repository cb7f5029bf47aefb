package com.gallato.asio.lib.api.protocol;

import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordFactory;
import com.gallato.asio.lib.api.record.IRecordHeader;

import java.nio.ByteBuffer;

/** A record factory decoding from a RecordInfo header. */
public abstract class AbstractRecordFactory implements IRecordFactory {

	/** Decodes a record from its body; null if unknown. */
	public abstract IRecord fromBuffer(RecordInfo header, ByteBuffer buffer);

	@Override
	public IRecord read(IRecordHeader header, ByteBuffer body) {
		return fromBuffer(header instanceof RecordInfo ? (RecordInfo) header : new RecordInfo(header.getId(), header.getRecordSize()), body);
	}
}
