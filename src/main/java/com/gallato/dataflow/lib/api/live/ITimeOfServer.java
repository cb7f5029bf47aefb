package com.gallato.dataflow.lib.api.live;

/** Callback with the time of the server. */
public interface ITimeOfServer {

	/** The server's UTC time in milliseconds; the second value is passed on as given. */
	void gotTimeOfServer(long time, long x);
}
