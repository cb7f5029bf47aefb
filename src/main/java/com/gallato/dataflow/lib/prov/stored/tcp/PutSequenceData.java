/*
 * Carries the result of GetSequenceData back to the client, laid out like PutLatestData but with a
 * long sequence number in place of the UUID. The bridge encodes a SequenceDataResult under the
 * request's reference number, and the client rebuilds the items in the order they were sent.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import static com.gallato.dataflow.lib.api.data.DataHelper.getBytes;
import static com.gallato.dataflow.lib.api.data.DataHelper.putBytes;
import static com.gallato.dataflow.lib.api.data.DataHelper.size;

import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.stored.SequenceDataResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Answers GetSequenceData. Body: byte error, int n, n items of long seq, long time, int length, bytes. */
class PutSequenceData extends PutBase<SequenceDataResult> {

    PutSequenceData(int refNum, SequenceDataResult result) {
        super(StoredDataProviderTCP.idPutSequenceData, refNum, result);
    }

    PutSequenceData(IRecordHeader header, ByteBuffer buffer) {
        super(header, read(buffer));
    }

    private static SequenceDataResult read(ByteBuffer b) {
        // A nonzero flag gives the error result and leaves the count and items unread.
        if (b.get() != 0) {
            return SequenceDataResult.error();
        }
        List<DataSequenceTimeBytes> data = new ArrayList<DataSequenceTimeBytes>();
        for (int n = b.getInt(); n > 0; n--) {
            // Left-to-right evaluation reads the sequence number, then the time, then the payload.
            data.add(new DataSequenceTimeBytes(b.getLong(), b.getLong(), getBytes(b)));
        }
        return new SequenceDataResult(data);
    }

    @Override
    public int getBodySize() {
        int size = 5;
        if (!getValue().isError()) {
            for (DataSequenceTimeBytes d : getValue().getData()) {
                // 16 is the two longs; with 3 items the body is 5 + 48 plus the three payload
                // sizes.
                size += 16 + size(d.getBytes());
            }
        }
        return size;
    }

    @Override
    public void encodeBody(ByteBuffer buffer) {
        boolean error = getValue().isError();
        // An error still writes a count of 0, so the body matches the 5 bytes getBodySize counts.
        buffer.put((byte) (error ? 1 : 0)).putInt(error ? 0 : getValue().getData().size());
        if (!error) {
            for (DataSequenceTimeBytes d : getValue().getData()) {
                putBytes(buffer.putLong(d.getSequenceNumber()).putLong(d.getTime()), d.getBytes());
            }
        }
    }
}
