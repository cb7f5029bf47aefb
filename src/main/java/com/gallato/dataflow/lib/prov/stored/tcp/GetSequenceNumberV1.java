package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;

/** The old, race-less request form (46-byte record). Body: event UUID, int type, long fromTime, long toTime, 2 unused bytes. */
class GetSequenceNumberV1 extends GetSequenceNumber {

    GetSequenceNumberV1(IRecordHeader header, ByteBuffer buffer) {
        super(header, new TypeDescriptor(SerializationHelper.getUUID(buffer), buffer.getInt()), buffer.getLong(), buffer.getLong());
    }
}
