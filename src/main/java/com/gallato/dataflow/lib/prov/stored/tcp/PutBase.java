package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordHeader;

/** An answer record, carrying its request's reference number and a result. */
abstract class PutBase<T> implements IRecord {

    private final int id;
    private final T value;

    /** An answer to send. */
    PutBase(int type, int refNum, T value) {
        this.id = type | refNum;
        this.value = value;
    }

    /** A received answer. */
    PutBase(IRecordHeader header, T value) {
        this.id = header.getId();
        this.value = value;
    }

    int getRefNum() {
        return id & StoredDataProviderTCP.refNumMask;
    }

    T getValue() {
        return value;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + getRefNum();
    }
}
