package com.gallato.asio.lib.api;

import com.gallato.util.lib.api.Duration;

/** Static helpers. */
public class Asio {

	/** Starts a timer: the handler runs on the service's thread with an OK IOError after d, or non-OK when cancelled. */
	public static Timer waitFromNowOnce(IOService service, Duration d, IHandleTimeout handler) {
		return service.schedule(d.inMillis(), handler);
	}

	/** Runs blocking work on a new daemon helper thread. */
	public static void background(String name, Runnable work) {
		Thread t = new Thread(work, name);
		t.setDaemon(true);
		t.start();
	}
}
