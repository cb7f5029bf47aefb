package com.gallato.asio.lib.api.record;

/** The header of a received record. */
public interface IRecordHeader {

	/** The record id. */
	int getId();

	/** The whole record's size in bytes, the 8-byte header included. */
	int getRecordSize();
}
