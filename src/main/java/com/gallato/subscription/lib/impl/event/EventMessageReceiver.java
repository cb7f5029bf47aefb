/*
 * Forwards messages of kind 0 to the listener as MessageData, from both the live online stream and
 * the stored latest data. The two paths differ only in where the object id comes from. The
 * isLiveData flag of latest messages is not passed on.
 */
package com.gallato.subscription.lib.impl.event;

import com.gallato.dataflow.lib.api.data.DataLatestMessage;
import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.subscription.lib.api.event.IEventMessageListener;
import com.gallato.subscription.lib.impl.gms.ILatestDataGMSReceiver;
import com.gallato.subscription.lib.impl.gms.IOnlineDataGMSReceiver;

/** Passes the event messages (kind 0), online and latest, to the listener. */
public class EventMessageReceiver implements IOnlineDataGMSReceiver, ILatestDataGMSReceiver {

    private final IEvent event;

    private final IEventMessageListener listener;

    public EventMessageReceiver(final IEvent event, final IEventMessageListener listener) {
        this.event = event;
        this.listener = listener;
    }

    /** {@inheritDoc} */
    public void onlineMessage(final DataOnlineMessage msg) {
        // Live online messages keep their object id.
        this.listener.gotEventMessage(this.event, new MessageData(msg.getTimestamp(), msg.getKind(), msg.getObjectId(), msg.getText(), msg.getBlob()));
    }

    /** {@inheritDoc} */
    public void latestMessage(final DataLatestMessage msg, final boolean isLiveData) {
        // A latest message supplies no object id here, so the listener gets null for it and must
        // accept that.
        this.listener.gotEventMessage(this.event, new MessageData(msg.getTimestamp(), msg.getKind(), null, msg.getText(), msg.getBlob()));
    }

    /** {@inheritDoc} */
    public boolean isCompatible(final int kind) {
        // Only kind 0 is accepted, so other online or latest messages never reach this listener.
        return 0 == kind;
    }

    /** {@inheritDoc} */
    public Object getListener() {
        return this.listener;
    }
}
