package com.gallato.subscription.lib.impl.gms;

import com.gallato.dataflow.lib.api.data.DataLatestMessage;

/** Receives the stored latest messages (type 50) of the kinds it is compatible with. */
public interface ILatestDataGMSReceiver {

    void latestMessage(DataLatestMessage dataLatestMessage, boolean isLiveData);

    boolean isCompatible(int kind);

    Object getListener();
}
