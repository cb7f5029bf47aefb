package com.gallato.dataflow.lib.api.stored;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;

import java.util.List;

/** Items of a sequence type, or an error. */
public class SequenceDataResult {

	private final List<DataSequenceTimeBytes> data;

	/** The items found; null makes an error. */
	public SequenceDataResult(List<DataSequenceTimeBytes> data) {
		this.data = data;
	}

	/** A failed request. */
	public static SequenceDataResult error() {
		return new SequenceDataResult(null);
	}

	public boolean isError() {
		return data == null;
	}

	public List<DataSequenceTimeBytes> getData() {
		return data;
	}
}
