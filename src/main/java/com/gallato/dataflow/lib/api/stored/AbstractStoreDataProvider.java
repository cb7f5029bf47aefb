package com.gallato.dataflow.lib.api.stored;

/** Base of stored data providers. */
public abstract class AbstractStoreDataProvider implements IStoredDataProvider {
}
