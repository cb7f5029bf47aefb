package com.gallato.dataflow.lib.api;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;

import java.net.URI;

/** Creates live and stored data providers for URIs. */
public interface IDataProviderFactory {

	/** Creates a live provider for the URI, or null if no provider accepts it. */
	ILiveDataProvider createLiveDataProvider(URI uri, IOService service, String group, String id) throws ProviderCreationException;

	/** Creates a stored provider for the URI, or null if no provider accepts it. */
	IStoredDataProvider createStoredDataProvider(URI uri, IOService service) throws ProviderCreationException;
}
