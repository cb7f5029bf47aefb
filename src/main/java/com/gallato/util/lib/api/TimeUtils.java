package com.gallato.util.lib.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Time helpers; all times are UTC milliseconds since the epoch. */
public final class TimeUtils {

	private TimeUtils() {
	}

	/** Returns the current UTC time in milliseconds. */
	public static long getUTCTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Parses a UTC date "yyyy-MM-dd HH:mm:ss", optionally followed by ".SSS" milliseconds.
	 * @throws IllegalArgumentException if the text is not such a date
	 */
	public static Date parseDate(String s) {
		SimpleDateFormat format = new SimpleDateFormat(s.indexOf('.') < 0 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm:ss.SSS");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		try {
			return format.parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not a date: " + s, e);
		}
	}
}
