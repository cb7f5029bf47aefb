package com.gallato.dataflow.lib.spi;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;

import java.net.URI;

/** Creates stored providers for the URIs it accepts; registered as a java.util.ServiceLoader service. */
public interface IStoredDataProviderFactory {

	/** Name of the provider. */
	String getProviderName();

	/** Whether this factory serves the URI. */
	boolean accept(URI uri);

	/** Creates a provider for the URI. */
	IStoredDataProvider create(URI uri, IOService service) throws ProviderCreationException;
}
