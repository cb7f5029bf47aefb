package com.gallato.asio.lib.api.protocol;

import com.gallato.util.lib.api.Duration;

/** Default protocol settings. */
public class GallaToDefaultConfiguration {

	/** Delay before a new connect attempt. */
	public static final Duration DEFAULT_RECONNECT = new Duration(5L, Duration.Unit.SECONDS);

	/** Keep-alive period: a record is written at least this often. */
	public static final Duration DEFAULT_KEEPALIVE = new Duration(10L, Duration.Unit.SECONDS);

	/** Read time-out of a connection, longer than DEFAULT_KEEPALIVE. */
	public static final Duration DEFAULT_TIME_PORT = new Duration(30L, Duration.Unit.SECONDS);

	/** Delay before listening again after an accept error. */
	public static final Duration DEFAULT_LISTENER_RETRY = new Duration(5L, Duration.Unit.SECONDS);
}
