package com.gallato.util.lib.api.serialize;

import java.nio.ByteBuffer;

/** An object written to bytes. */
public interface ISerializable {

	/** Returns the number of bytes serialize writes. */
	int getSize();

	/** Writes the object at the buffer's position. */
	void serialize(ByteBuffer byteBuffer);
}
