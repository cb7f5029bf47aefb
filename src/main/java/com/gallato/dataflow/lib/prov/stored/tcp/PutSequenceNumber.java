/*
 * Carries the first and last sequence number of a time range back to the client, in a fixed body
 * of one flag byte and two ints.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;

import java.nio.ByteBuffer;

/** Answers GetSequenceNumber. Body: byte error, int first, int last. */
class PutSequenceNumber extends PutBase<SequenceNumberResult> {

    PutSequenceNumber(int refNum, SequenceNumberResult result) {
        super(StoredDataProviderTCP.idPutSequenceNumber, refNum, result);
    }

    PutSequenceNumber(IRecordHeader header, ByteBuffer buffer) {
        // The flag is read first; on error the two ints are left unread.
        super(header, buffer.get() != 0 ? SequenceNumberResult.error() : new SequenceNumberResult(buffer.getInt(), buffer.getInt()));
    }

    @Override
    public int getBodySize() {
        return 9;
    }

    @Override
    public void encodeBody(ByteBuffer buffer) {
        // Both ints are written even on error, keeping the body at 9 bytes.
        buffer.put((byte) (getValue().isError() ? 1 : 0)).putInt(getValue().getFirst()).putInt(getValue().getLast());
    }
}
