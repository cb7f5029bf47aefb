/*
 * Carries the result of GetLatestData back to the client. The bridge encodes a LatestDataResult
 * under the request's reference number, and the client decodes the same layout into
 * DataLatestBytes items. An error is sent as flag 1 with a count of 0, so the body begins with the
 * same 5 bytes either way.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import static com.gallato.dataflow.lib.api.data.DataHelper.getBytes;
import static com.gallato.dataflow.lib.api.data.DataHelper.putBytes;
import static com.gallato.dataflow.lib.api.data.DataHelper.size;

import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.stored.LatestDataResult;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Answers GetLatestData. Body: byte error, int n, n items of UUID id, long time, int length, bytes. */
class PutLatestData extends PutBase<LatestDataResult> {

    PutLatestData(int refNum, LatestDataResult result) {
        super(StoredDataProviderTCP.idPutLatestData, refNum, result);
    }

    PutLatestData(IRecordHeader header, ByteBuffer buffer) {
        super(header, read(buffer));
    }

    private static LatestDataResult read(ByteBuffer b) {
        // Any nonzero flag means an error, and the rest of the body is left unread.
        if (b.get() != 0) {
            return LatestDataResult.error();
        }
        List<DataLatestBytes> data = new ArrayList<DataLatestBytes>();
        for (int n = b.getInt(); n > 0; n--) {
            // Arguments are read left to right: the id, then the time, then the payload.
            data.add(new DataLatestBytes(SerializationHelper.getUUID(b), b.getLong(), getBytes(b)));
        }
        return new LatestDataResult(data);
    }

    @Override
    public int getBodySize() {
        int size = 5;
        if (!getValue().isError()) {
            for (DataLatestBytes d : getValue().getData()) {
                // 24 is the 16-byte UUID plus the 8-byte time, and DataHelper.size adds the
                // payload's share; two items make 5 + 48 plus both payload sizes.
                size += 24 + size(d.getBytes());
            }
        }
        return size;
    }

    @Override
    public void encodeBody(ByteBuffer buffer) {
        boolean error = getValue().isError();
        // The count is written even on error, keeping the body at the 5 bytes getBodySize counts.
        buffer.put((byte) (error ? 1 : 0)).putInt(error ? 0 : getValue().getData().size());
        if (!error) {
            for (DataLatestBytes d : getValue().getData()) {
                SerializationHelper.putUUID(buffer, d.getId());
                buffer.putLong(d.getTime());
                putBytes(buffer, d.getBytes());
            }
        }
    }
}
