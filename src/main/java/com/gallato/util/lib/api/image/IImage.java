package com.gallato.util.lib.api.image;

import com.gallato.util.lib.api.serialize.ISerializable;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.net.URL;
import java.nio.ByteBuffer;

/** An image given by its URL; it travels as the URL's text. */
public interface IImage extends ISerializable {

	/** Returns where the image is. */
	URL getURL();

	@Override
	default int getSize() {
		return 4 + SerializationHelper.getStringSize(getURL().toString());
	}

	@Override
	default void serialize(ByteBuffer byteBuffer) {
		SerializationHelper.putString(byteBuffer, getURL().toString());
	}
}
