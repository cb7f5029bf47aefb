/*
 * Sends a request for items of one stream by sequence number, within a list of intervals and up to
 * a count. The client writes the descriptor, max_count, the interval count and each first/last
 * pair. The bridge reads them in that order and caps max_count at its own limit. answer passes all
 * three to the provider's getSequenceData.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.SequenceDataResult;
import com.gallato.util.lib.api.IntIntervals;

import java.nio.ByteBuffer;

/** Asks for items by sequence number. Body: descriptor, int max_count, int n, n pairs of int first, last. */
class GetSequenceData extends GetBase<SequenceDataResult> {

    private final TypeDescriptor descriptor;
    private final IntIntervals intervals;
    private final int max_count;

    GetSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int max_count) {
        super(StoredDataProviderTCP.idGetSequenceData);
        this.descriptor = descriptor;
        this.intervals = intervals;
        this.max_count = max_count;
    }

    /** A received request; max_count is capped at maxSequenceCount. */
    GetSequenceData(IRecordHeader header, ByteBuffer buffer, int maxSequenceCount) {
        super(header);
        this.descriptor = getDescriptor(buffer);
        // Example: a request for 5000 items with a cap of 1000 is served as 1000; a request for
        // 200 stays 200.
        this.max_count = Math.min(buffer.getInt(), maxSequenceCount);
        this.intervals = new IntIntervals();
        for (int n = buffer.getInt(); n > 0; n--) {
            // Java evaluates arguments left to right, so the first int read is the interval's
            // first number and the second is its last.
            intervals.add(buffer.getInt(), buffer.getInt());
        }
    }

    @Override
    public int getBodySize() {
        // 36 bytes for the descriptor, 4 each for max_count and the interval count, and 8 per
        // pair; two intervals give 36 + 8 + 16 = 60.
        return DESCRIPTOR_SIZE + 8 + 8 * intervals.size();
    }

    @Override
    public void encodeBody(ByteBuffer buffer) {
        putDescriptor(buffer, descriptor);
        buffer.putInt(max_count).putInt(intervals.size());
        for (int i = 0; i < intervals.size(); i++) {
            buffer.putInt(intervals.getFirst(i)).putInt(intervals.getLast(i));
        }
    }

    @Override
    SequenceDataResult error() {
        return SequenceDataResult.error();
    }

    @Override
    PutBase<SequenceDataResult> answer(IStoredDataProvider provider) {
        return new PutSequenceData(getRefNum(), provider.getSequenceData(descriptor, intervals, max_count));
    }
}
