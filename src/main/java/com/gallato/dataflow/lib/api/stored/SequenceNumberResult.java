package com.gallato.dataflow.lib.api.stored;

/** The first and last sequence number of a time range, or an error. */
public class SequenceNumberResult {

	private final boolean error;
	private final int first;
	private final int last;

	/** The range first..last; none when last is below first. */
	public SequenceNumberResult(int first, int last) {
		this(false, first, last);
	}

	private SequenceNumberResult(boolean error, int first, int last) {
		this.error = error;
		this.first = first;
		this.last = last;
	}

	/** A failed request. */
	public static SequenceNumberResult error() {
		return new SequenceNumberResult(true, 0, -1);
	}

	public boolean isError() {
		return error;
	}

	/** Whether no item lies in the range. */
	public boolean isEmpty() {
		return last < first;
	}

	public int getFirst() {
		return first;
	}

	public int getLast() {
		return last;
	}
}
