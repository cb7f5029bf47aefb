package com.gallato.dataflow.lib.spi;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;

import java.net.URI;

/** Creates live providers for the URIs it accepts; registered as a java.util.ServiceLoader service. */
public interface ILiveDataProviderFactory {

	/** Name of the provider. */
	String getProviderName();

	/** Whether this factory serves the URI. */
	boolean accept(URI uri);

	/** Creates a provider for the URI. */
	ILiveDataProvider create(URI uri, IOService service, String group, String id) throws ProviderCreationException;
}
