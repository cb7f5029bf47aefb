package com.gallato.dataflow.lib.api.stored;

import com.gallato.dataflow.lib.api.data.DataLatestBytes;

import java.util.List;

/** The latest item of every object id, or an error. */
public class LatestDataResult {

	private final List<DataLatestBytes> data;

	/** The items found; null makes an error. */
	public LatestDataResult(List<DataLatestBytes> data) {
		this.data = data;
	}

	/** A failed request. */
	public static LatestDataResult error() {
		return new LatestDataResult(null);
	}

	public boolean isError() {
		return data == null;
	}

	public List<DataLatestBytes> getData() {
		return data;
	}
}
