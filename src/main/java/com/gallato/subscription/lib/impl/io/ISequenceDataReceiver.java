package com.gallato.subscription.lib.impl.io;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;

/** Receives the items of a sequence stream, stored or live. */
public interface ISequenceDataReceiver {

    /** Called on the message thread with one item of the stream. */
    void sequenceData(DataSequenceTimeBytes data, boolean isLiveData);
}
