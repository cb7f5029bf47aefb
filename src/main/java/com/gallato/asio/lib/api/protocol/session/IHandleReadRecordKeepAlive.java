package com.gallato.asio.lib.api.protocol.session;

import com.gallato.asio.lib.api.record.IRecord;

/** Receives the records of a RecordReaderKeepAlive. */
public interface IHandleReadRecordKeepAlive {

	/** A record other than a keep-alive (null if the factory does not know it). */
	void handle_read_record_keep_alive(IRecord record);
}
