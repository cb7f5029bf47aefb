package com.gallato.dataflow.lib.api.data;

import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

/** An online (GMS) message: time, kind, object id, text and blob. */
public class DataOnlineMessage implements IData {

	private final long timestamp;
	private final int kind;
	private final UUID objectId;
	private final String text;
	private final byte[] blob;

	/** The fourth argument is kept for the callers and not used. */
	public DataOnlineMessage(long timestamp, int kind, UUID objectId, Object x, String text, byte[] blob) {
		this.timestamp = timestamp;
		this.kind = kind;
		this.objectId = objectId;
		this.text = text;
		this.blob = blob;
	}

	/** Reads the message body of a latest item (type 50); the object id is the item's id. */
	public DataOnlineMessage(DataLatestBytes data) {
		ByteBuffer b = ByteBuffer.wrap(data.getBytes());
		this.timestamp = data.getTime();
		this.objectId = data.getId();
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

	public UUID getObjectId() {
		return objectId;
	}

	public String getText() {
		return text;
	}

	public byte[] getBlob() {
		return blob;
	}
}
