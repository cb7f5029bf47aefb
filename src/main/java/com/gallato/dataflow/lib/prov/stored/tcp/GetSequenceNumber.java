/*
 * Sends a request for the sequence numbers sampled in a time range of one stream. The body is the
 * descriptor followed by the two times. answer runs getSequenceInterval and returns the first and
 * last number in a PutSequenceNumber that carries this request's reference number.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;

import java.nio.ByteBuffer;

/** Asks for the sequence numbers of a time range. Body: descriptor, long fromTime, long toTime. */
class GetSequenceNumber extends GetBase<SequenceNumberResult> {

    private final TypeDescriptor descriptor;
    private final long fromTime;
    private final long toTime;

    GetSequenceNumber(TypeDescriptor descriptor, long fromTime, long toTime) {
        super(StoredDataProviderTCP.idGetSequenceNumber);
        this.descriptor = descriptor;
        this.fromTime = fromTime;
        this.toTime = toTime;
    }

    GetSequenceNumber(IRecordHeader header, ByteBuffer buffer) {
        // Arguments are evaluated left to right, so the descriptor is read first, then fromTime,
        // then toTime, matching the order encodeBody writes.
        this(header, getDescriptor(buffer), buffer.getLong(), buffer.getLong());
    }

    /** A received request, already decoded. */
    GetSequenceNumber(IRecordHeader header, TypeDescriptor descriptor, long fromTime, long toTime) {
        // Decoding is kept out of this constructor so that GetSequenceNumberV1, which reads its
        // own body layout, can fill the same fields.
        super(header);
        this.descriptor = descriptor;
        this.fromTime = fromTime;
        this.toTime = toTime;
    }

    @Override
    public int getBodySize() {
        // 36 descriptor bytes plus two 8-byte longs, 52 in all.
        return DESCRIPTOR_SIZE + 16;
    }

    @Override
    public void encodeBody(ByteBuffer buffer) {
        putDescriptor(buffer, descriptor);
        buffer.putLong(fromTime).putLong(toTime);
    }

    @Override
    SequenceNumberResult error() {
        return SequenceNumberResult.error();
    }

    @Override
    PutBase<SequenceNumberResult> answer(IStoredDataProvider provider) {
        return new PutSequenceNumber(getRefNum(), provider.getSequenceInterval(descriptor, fromTime, toTime));
    }
}
