package com.gallato.util.lib.api.serialize;

import com.gallato.util.lib.api.image.Color;
import com.gallato.util.lib.api.image.IColor;
import com.gallato.util.lib.api.image.IImage;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads and writes the model's values. A string is an int length (-1 for null) and its UTF-8 bytes;
 * a colour or image is a presence byte, then its own bytes when present; a UUID is 16 bytes.
 */
public final class SerializationHelper {

	private SerializationHelper() {
	}

	/** Returns the number of UTF-8 bytes of s, without the length. */
	public static int getStringSize(String s) {
		return s.getBytes(StandardCharsets.UTF_8).length;
	}

	public static void putString(ByteBuffer byteBuffer, String s) {
		if (s == null) {
			byteBuffer.putInt(-1);
		} else {
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			byteBuffer.putInt(bytes.length);
			byteBuffer.put(bytes);
		}
	}

	public static String getString(ByteBuffer byteBuffer) {
		int length = byteBuffer.getInt();
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		byteBuffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static void putUUID(ByteBuffer byteBuffer, UUID id) {
		byteBuffer.putLong(id.getMostSignificantBits());
		byteBuffer.putLong(id.getLeastSignificantBits());
	}

	public static UUID getUUID(ByteBuffer byteBuffer) {
		long most = byteBuffer.getLong();
		return new UUID(most, byteBuffer.getLong());
	}

	public static void putIColor(ByteBuffer byteBuffer, IColor color) {
		byteBuffer.put((byte) (color == null ? 0 : 1));
		if (color != null) {
			color.serialize(byteBuffer);
		}
	}

	public static IColor getColor(ByteBuffer byteBuffer) {
		return byteBuffer.get() == 0 ? null : new Color(byteBuffer.getInt());
	}

	public static void putIImage(ByteBuffer byteBuffer, IImage image) {
		byteBuffer.put((byte) (image == null ? 0 : 1));
		if (image != null) {
			image.serialize(byteBuffer);
		}
	}

	/** Reads an image; the bytes are consumed even when its URL is malformed. */
	public static IImage getIImage(ByteBuffer byteBuffer) throws MalformedURLException {
		if (byteBuffer.get() == 0) {
			return null;
		}
		final URL url = new URL(getString(byteBuffer));
		return () -> url;
	}
}
