package com.gallato.dataflow.lib.api.stored;

import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.util.lib.api.IntIntervals;

/** A provider of stored data; its queries block until answered. */
public interface IStoredDataProvider {

	/** Name of the provider. */
	String getIdentifier();

	/** The number of requests made (since the last reset). */
	String getRequestStatus(boolean reset);

	/** The sequence numbers of the items sampled from fromTime to toTime (inclusive). */
	SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime);

	/** At most max_count items whose sequence numbers lie in the intervals, in ascending order. */
	SequenceDataResult getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int max_count);

	/** The latest item of every object id. */
	LatestDataResult getLatestData(TypeDescriptor descriptor);
}
