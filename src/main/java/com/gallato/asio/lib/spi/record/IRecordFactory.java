package com.gallato.asio.lib.spi.record;

import java.util.List;

/** A pluggable record factory for the records of some major numbers (the high bits of their ids). */
public interface IRecordFactory extends com.gallato.asio.lib.api.record.IRecordFactory {

	/** The major numbers whose records this factory reads. */
	List<Integer> getMajorNumbers();
}
