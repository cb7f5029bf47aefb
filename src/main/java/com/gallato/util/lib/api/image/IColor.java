package com.gallato.util.lib.api.image;

import com.gallato.util.lib.api.serialize.ISerializable;

/** A colour; it travels as its 4-byte RGB value. */
public interface IColor extends ISerializable {

	/** Returns the colour as 0xRRGGBB. */
	int getRGB();
}
