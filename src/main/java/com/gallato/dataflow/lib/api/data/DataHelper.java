/*
 * Encodes the three data kinds into tagged byte arrays and decodes them back: a leading tag byte
 * picks the layout, UUIDs take a presence byte plus two longs, and byte arrays carry an int length
 * prefix with -1 for null. Message bodies use the same prefixed form, and online messages embed
 * them.
 */
package com.gallato.dataflow.lib.api.data;

import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Turns data into bytes and back; also writes message bodies (kind, text, blob). */
public class DataHelper {

	private static final byte SEQUENCE = 1, LATEST = 2, ONLINE = 3;

	/** Encodes a DataSequenceTimeBytes, DataLatestBytes or DataOnlineMessage. */
	public static byte[] dataToBytes(IData data) {
		ByteBuffer b;
		if (data instanceof DataSequenceTimeBytes) {
			DataSequenceTimeBytes d = (DataSequenceTimeBytes) data;
			// 17 = tag 1 + sequence 8 + time 8; size adds the 4-byte length prefix.
			b = ByteBuffer.allocate(17 + size(d.getBytes())).put(SEQUENCE).putLong(d.getSequenceNumber()).putLong(d.getTime());
			putBytes(b, d.getBytes());
		} else if (data instanceof DataLatestBytes) {
			DataLatestBytes d = (DataLatestBytes) data;
			// 26 = tag 1 + UUID 17 + time 8.
			b = ByteBuffer.allocate(26 + size(d.getBytes())).put(LATEST);
			putUUID(b, d.getId());
			putBytes(b.putLong(d.getTime()), d.getBytes());
		} else {
			DataOnlineMessage d = (DataOnlineMessage) data;
			byte[] body = messageToBytes(d.getKind(), d.getText(), d.getBlob());
			b = ByteBuffer.allocate(26 + body.length).put(ONLINE);
			putUUID(b, d.getObjectId());
			b.putLong(d.getTimestamp()).put(body);
		}
		return b.array();
	}

	/** Decodes what dataToBytes wrote. */
	public static IData bytesToData(byte[] bytes) {
		ByteBuffer b = ByteBuffer.wrap(bytes);
		byte tag = b.get();
		if (tag == SEQUENCE) {
			return new DataSequenceTimeBytes(b.getLong(), b.getLong(), getBytes(b));
		}
		UUID id = getUUID(b);
		long time = b.getLong();
		if (tag == LATEST) {
			return new DataLatestBytes(id, time, getBytes(b));
		}
		// Any tag other than SEQUENCE or LATEST is read as an online message: kind int, then text
		// and blob.
		return new DataOnlineMessage(time, b.getInt(), id, null, SerializationHelper.getString(b), getBytes(b));
	}

	/** The body of a message (types 21 and 50): kind, text and blob. */
	public static byte[] messageToBytes(int kind, String text, byte[] blob) {
		byte[] t = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
		ByteBuffer b = ByteBuffer.allocate(4 + size(t) + size(blob)).putInt(kind);
		putBytes(b, t);
		return putBytes(b, blob).array();
	}

	/**
	 * Bytes putBytes writes: a 4-byte length plus contents, so 3 bytes gives 7.
	 */
	public static int size(byte[] bytes) {
		return 4 + (bytes == null ? 0 : bytes.length);
	}

	/**
	 * A null array is written as length -1, which getBytes turns back into null; an empty array
	 * keeps length 0.
	 */
	public static ByteBuffer putBytes(ByteBuffer b, byte[] bytes) {
		return bytes == null ? b.putInt(-1) : b.putInt(bytes.length).put(bytes);
	}

	public static byte[] getBytes(ByteBuffer b) {
		int n = b.getInt();
		if (n < 0) {
			return null;
		}
		byte[] bytes = new byte[n];
		b.get(bytes);
		return bytes;
	}

	/**
	 * A null UUID still takes 17 bytes, flag 0 and two zero longs, keeping the layout fixed.
	 */
	private static void putUUID(ByteBuffer b, UUID id) {
		b.put((byte) (id == null ? 0 : 1)).putLong(id == null ? 0 : id.getMostSignificantBits()).putLong(id == null ? 0 : id.getLeastSignificantBits());
	}

	private static UUID getUUID(ByteBuffer b) {
		boolean present = b.get() != 0;
		UUID id = new UUID(b.getLong(), b.getLong());
		return present ? id : null;
	}
}
