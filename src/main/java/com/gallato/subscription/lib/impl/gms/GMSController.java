/*
 * Routes one descriptor's online messages to registered receivers, and each receiver picks its
 * kinds through isCompatible. A live item is turned into a DataOnlineMessage and sent as one LIVE
 * message that walks the receivers. Stored data is fetched once as latest data, and each record is
 * sent as a STORED message that reaches only receivers that also implement ILatestDataGMSReceiver.
 * The receiver list is copy-on-write, so add and remove can run while a sent message iterates it.
 */
package com.gallato.subscription.lib.impl.gms;

import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.data.DataLatestMessage;
import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.dataflow.lib.api.data.IData;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.LatestDataResult;
import com.gallato.subscription.lib.impl.io.IUserMessage;
import com.gallato.subscription.lib.impl.io.TypeController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches the online messages (type 50) of an event or a race: live ones to the compatible
 * receivers, stored latest ones to the compatible ILatestDataGMSReceivers.
 */
public class GMSController extends TypeController {

    private final List<IOnlineDataGMSReceiver> receivers = new CopyOnWriteArrayList<IOnlineDataGMSReceiver>();

    public GMSController(final TypeDescriptor descriptor) {
        super(descriptor);
    }

    public void add(final IOnlineDataGMSReceiver receiver) {
        receivers.add(receiver);
    }

    /** Removes the receivers of the given listener. */
    public void remove(final Object listener) {
        // Every receiver whose listener equals the given one is removed, so a listener registered
        // through several receivers is dropped from all of them. Removing inside the loop works
        // because the loop walks a snapshot of the copy-on-write list.
        for (final IOnlineDataGMSReceiver receiver : receivers) {
            if (receiver.getListener().equals(listener)) {
                receivers.remove(receiver);
            }
        }
    }

    @Override
    protected void liveData(final IData item) {
        // A DataLatestBytes item is converted into an online message, and an online message is
        // used as is. Any other item type gives null and is dropped.
        final DataOnlineMessage message = item instanceof DataLatestBytes ? new DataOnlineMessage((DataLatestBytes) item)
                : item instanceof DataOnlineMessage ? (DataOnlineMessage) item : null;
        if (message != null) {
            // The receivers are read when the message is delivered, not when it is sent. A
            // receiver removed in between does not get the message.
            send(IUserMessage.UserMessageType.LIVE, () -> {
                for (final IOnlineDataGMSReceiver receiver : receivers) {
                    if (receiver.isCompatible(message.getKind())) {
                        receiver.onlineMessage(message);
                    }
                }
            });
        }
    }

    @Override
    protected void fetch(final IStoredDataProvider provider) {
        final LatestDataResult result = provider.getLatestData(descriptor);
        // On failure, one error is reported to the progress listener, nothing is sent, and there
        // is no retry.
        if (result.isError()) {
            storedProgress.error("Latest data failed for " + descriptor);
            return;
        }
        for (final DataLatestBytes data : result.getData()) {
            final DataLatestMessage message = new DataLatestMessage(data);
            // One STORED message is sent per record, and each is delivered with isLiveData false.
            send(IUserMessage.UserMessageType.STORED, () -> {
                for (final IOnlineDataGMSReceiver receiver : receivers) {
                    if (receiver instanceof ILatestDataGMSReceiver && receiver.isCompatible(message.getKind())) {
                        ((ILatestDataGMSReceiver) receiver).latestMessage(message, false);
                    }
                }
            });
        }
    }
}
