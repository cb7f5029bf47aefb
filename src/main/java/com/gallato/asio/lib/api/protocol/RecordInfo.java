package com.gallato.asio.lib.api.protocol;

import com.gallato.asio.lib.api.record.IRecordHeader;

/** The header of a record: its id and its size (header included). */
public class RecordInfo implements IRecordHeader {

	private final int id;
	private final int size;

	/** Instantiates a new record info. */
	public RecordInfo(int id, int size) {
		this.id = id;
		this.size = size;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public int getRecordSize() {
		return size;
	}

	@Override
	public String toString() {
		return "Record 0x" + Integer.toHexString(id) + " size " + size;
	}
}
