/*
 * Creates live and stored data providers for a URI by asking DataflowProviderLocator for a factory
 * that matches it and passing the call to that factory's create method. The IO service, and for
 * live providers the group and id, go through unchanged.
 */
package com.gallato.dataflow.lib.impl;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.IDataProviderFactory;
import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.spi.DataflowProviderLocator;
import com.gallato.dataflow.lib.spi.ILiveDataProviderFactory;
import com.gallato.dataflow.lib.spi.IStoredDataProviderFactory;

import java.net.URI;

public class DefaultDataProviderFactory
implements IDataProviderFactory
{

    public ILiveDataProvider createLiveDataProvider(URI uri, IOService service,
	String group, String id)
    throws ProviderCreationException
    {
	final ILiveDataProviderFactory factory = DataflowProviderLocator.getLiveDataProviderFactory(uri);
	
	if (factory != null) {
	    return factory.create(uri, service, group, id);
	}
	
	// With no factory for the URI the caller gets null rather than an exception; only the chosen
	// factory's create can throw ProviderCreationException.
	return null;
    }

    
    public IStoredDataProvider createStoredDataProvider(URI uri, IOService service)
    throws ProviderCreationException
    {
	final IStoredDataProviderFactory factory = DataflowProviderLocator.getStoredDataProviderFactory(uri);
	
	if (factory != null) {
	    return factory.create(uri, service);
	}
	
	return null;
    }
}
