package com.gallato.subscription.lib.impl.gms;

import com.gallato.dataflow.lib.api.data.DataOnlineMessage;

/** Receives the live online messages (type 50) of the kinds it is compatible with. */
public interface IOnlineDataGMSReceiver {

    void onlineMessage(DataOnlineMessage dataOnlineMessage);

    boolean isCompatible(int kind);

    /** @return the user's listener, by which the receiver is unsubscribed */
    Object getListener();
}
