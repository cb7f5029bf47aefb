package com.gallato.dataflow.lib.api.data;

import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;

/** A message read from a sequence item (type 21). */
public class DataSequenceMessage {

	private final long time;
	private final int kind;
	private final String text;
	private final byte[] blob;

	/** Reads the message body of the item. */
	public DataSequenceMessage(DataSequenceTimeBytes data) {
		ByteBuffer b = ByteBuffer.wrap(data.getBytes());
		this.time = data.getTime();
		this.kind = b.getInt();
		this.text = SerializationHelper.getString(b);
		this.blob = DataHelper.getBytes(b);
	}

	public long getTime() {
		return time;
	}

	public int getKind() {
		return kind;
	}

	public String getText() {
		return text;
	}

	public byte[] getBlob() {
		return blob;
	}
}
