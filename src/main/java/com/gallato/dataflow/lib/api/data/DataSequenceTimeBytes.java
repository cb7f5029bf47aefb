package com.gallato.dataflow.lib.api.data;

/** An item of a sequence type: sequence number, sample time and payload. */
public class DataSequenceTimeBytes implements IData {

	private final long seq;
	private final long time;
	private final byte[] bytes;

	/** The payload may be null. */
	public DataSequenceTimeBytes(long seq, long time, byte[] bytes) {
		this.seq = seq;
		this.time = time;
		this.bytes = bytes;
	}

	public long getSequenceNumber() {
		return seq;
	}

	public long getTime() {
		return time;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
