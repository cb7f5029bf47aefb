package com.gallato.asio.lib.api.record;

import com.gallato.asio.lib.api.IOError;

/** Completion of RecordReader.readOneRecord. */
public interface IHandleReadRecord {

	/** The record read (null if the factory does not know it or on error). */
	void handle_read_record(IRecord record, IOError error);
}
