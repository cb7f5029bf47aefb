package com.gallato.dataflow.lib.spi;

import java.net.URI;
import java.util.ServiceLoader;

/** Finds, among the factories registered with java.util.ServiceLoader, the one that accepts a URI. */
public class DataflowProviderLocator {

	/** The live factory accepting the URI, or null. */
	public static ILiveDataProviderFactory getLiveDataProviderFactory(URI uri) {
		for (ILiveDataProviderFactory f : ServiceLoader.load(ILiveDataProviderFactory.class)) {
			if (f.accept(uri)) {
				return f;
			}
		}
		return null;
	}

	/** The stored factory accepting the URI, or null. */
	public static IStoredDataProviderFactory getStoredDataProviderFactory(URI uri) {
		for (IStoredDataProviderFactory f : ServiceLoader.load(IStoredDataProviderFactory.class)) {
			if (f.accept(uri)) {
				return f;
			}
		}
		return null;
	}
}
