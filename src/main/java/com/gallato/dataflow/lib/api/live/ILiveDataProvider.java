package com.gallato.dataflow.lib.api.live;

import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;

/** A provider of live data; one listener per descriptor. */
public interface ILiveDataProvider {

	/** Name of the provider. */
	String getIdentifier();

	/** Asks for the server's time; the answer goes to the callback. */
	void getTimeOfServer(ITimeOfServer callback);

	/** Adds a listener of connection changes. */
	void addConnectionListener(IConnectionListener listener);

	/** Removes a listener of connection changes. */
	void removeConnectionListener(IConnectionListener listener);

	/** Sends the data of the descriptor to the listener. */
	void subscribe(TypeDescriptor descriptor, ILiveDataListener listener);

	/** Ends the subscription of the descriptor. */
	void unsubscribe(TypeDescriptor descriptor);

	/** Whether live data can arrive. */
	boolean isLiveConnected();
}
