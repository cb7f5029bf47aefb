package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/** A request record; on the client it is also the future its caller waits on. */
abstract class GetBase<R> implements IRecord {

    /** Bytes of an encoded descriptor: event, race (nil UUID for none), type. */
    static final int DESCRIPTOR_SIZE = 36;
    private static final UUID NIL = new UUID(0, 0);

    private final int type;
    private int refNum;
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile R result;

    /** A request to send; its reference number is set when queued. */
    GetBase(int type) {
        this.type = type;
    }

    /** A received request. */
    GetBase(IRecordHeader header) {
        this.type = header.getId() & ~StoredDataProviderTCP.refNumMask;
        this.refNum = header.getId() & StoredDataProviderTCP.refNumMask;
    }

    int getRefNum() {
        return refNum;
    }

    void setRefNum(int refNum) {
        this.refNum = refNum;
    }

    @Override
    public int getId() {
        return type | refNum;
    }

    /** Completes the request with the answer. */
    @SuppressWarnings("unchecked")
    void set(PutBase<?> answer) {
        result = (R) answer.getValue();
        done.countDown();
    }

    /** Completes the request with an error. */
    void setError() {
        done.countDown();
    }

    /** Waits for the answer; an error or an interrupt gives the error result. */
    R get() {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        R r = result;
        return r != null ? r : error();
    }

    /** The result of a failed request. */
    abstract R error();

    /** The server's answer to this request, from the provider. */
    abstract PutBase<R> answer(IStoredDataProvider provider);

    static void putDescriptor(ByteBuffer b, TypeDescriptor d) {
        UUID race = d.getRace() == null ? NIL : d.getRace();
        SerializationHelper.putUUID(b, d.getEvent());
        SerializationHelper.putUUID(b, race);
        b.putInt(d.getType());
    }

    static TypeDescriptor getDescriptor(ByteBuffer b) {
        UUID event = SerializationHelper.getUUID(b);
        UUID race = SerializationHelper.getUUID(b);
        return new TypeDescriptor(event, NIL.equals(race) ? null : race, b.getInt());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + refNum;
    }
}
