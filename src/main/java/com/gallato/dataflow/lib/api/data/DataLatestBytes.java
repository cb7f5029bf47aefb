package com.gallato.dataflow.lib.api.data;

import java.util.UUID;

/** An item of a latest type: object id, sample time and payload. */
public class DataLatestBytes implements IData {

	private final UUID id;
	private final long time;
	private final byte[] bytes;

	/** The payload may be null. */
	public DataLatestBytes(UUID id, long time, byte[] bytes) {
		this.id = id;
		this.time = time;
		this.bytes = bytes;
	}

	public UUID getId() {
		return id;
	}

	public long getTime() {
		return time;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
