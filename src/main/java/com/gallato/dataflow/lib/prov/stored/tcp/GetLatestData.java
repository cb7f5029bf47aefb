/*
 * Sends a request for the newest item of every object id in one stream. The client builds it from
 * a descriptor and sends a 36-byte body; the bridge decodes the same body. answer then runs the
 * provider's query and wraps the result in a PutLatestData.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.LatestDataResult;

import java.nio.ByteBuffer;

/** Asks for the latest item of every object id. Body: descriptor. */
class GetLatestData extends GetBase<LatestDataResult> {

    private final TypeDescriptor descriptor;

    GetLatestData(TypeDescriptor descriptor) {
        super(StoredDataProviderTCP.idGetLatestData);
        this.descriptor = descriptor;
    }

    GetLatestData(IRecordHeader header, ByteBuffer buffer) {
        super(header);
        this.descriptor = getDescriptor(buffer);
    }

    @Override
    public int getBodySize() {
        return DESCRIPTOR_SIZE;
    }

    @Override
    public void encodeBody(ByteBuffer buffer) {
        putDescriptor(buffer, descriptor);
    }

    @Override
    LatestDataResult error() {
        return LatestDataResult.error();
    }

    @Override
    PutBase<LatestDataResult> answer(IStoredDataProvider provider) {
        // The provider's query blocks until answered; copying getRefNum puts the request's
        // reference number in the answer record.
        return new PutLatestData(getRefNum(), provider.getLatestData(descriptor));
    }
}
