package com.gallato.dataflow.lib.api.data;

import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;

/** A message read from a latest item (type 50). */
public class DataLatestMessage {

	private final long timestamp;
	private final int kind;
	private final String text;
	private final byte[] blob;

	/** Reads the message body of the item. */
	public DataLatestMessage(DataLatestBytes data) {
		ByteBuffer b = ByteBuffer.wrap(data.getBytes());
		this.timestamp = data.getTime();
		this.kind = b.getInt();
		this.text = SerializationHelper.getString(b);
		this.blob = DataHelper.getBytes(b);
	}

	public long getTimestamp() {
		return timestamp;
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
