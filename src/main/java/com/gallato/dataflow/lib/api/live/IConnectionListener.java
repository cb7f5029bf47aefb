package com.gallato.dataflow.lib.api.live;

/** Hears when a live provider connects and disconnects. */
public interface IConnectionListener {

	/** The provider is connected. */
	void connected();

	/** The provider is disconnected. */
	void disconnected();
}
