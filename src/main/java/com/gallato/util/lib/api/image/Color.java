package com.gallato.util.lib.api.image;

import java.nio.ByteBuffer;

/** The Class Color. */
public class Color implements IColor {

	/** Black. */
	public static final Color BLACK = new Color(0);

	private final int rgb;

	/** Instantiates a new colour from 0xRRGGBB. */
	public Color(int rgb) {
		this.rgb = rgb & 0xFFFFFF;
	}

	/** Instantiates a new colour from hex "RRGGBB", "#RRGGBB" or "0xRRGGBB"; other text gives black. */
	public Color(String spec) {
		String s = spec.trim();
		s = s.startsWith("#") ? s.substring(1) : s.startsWith("0x") || s.startsWith("0X") ? s.substring(2) : s;
		int v;
		try {
			v = Integer.parseInt(s, 16);
		} catch (NumberFormatException e) {
			v = 0;
		}
		this.rgb = v & 0xFFFFFF;
	}

	@Override
	public int getRGB() {
		return rgb;
	}

	@Override
	public int getSize() {
		return 4;
	}

	@Override
	public void serialize(ByteBuffer byteBuffer) {
		byteBuffer.putInt(rgb);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IColor && ((IColor) o).getRGB() == rgb;
	}

	@Override
	public int hashCode() {
		return rgb;
	}

	@Override
	public String toString() {
		return String.format("#%06X", rgb);
	}
}
