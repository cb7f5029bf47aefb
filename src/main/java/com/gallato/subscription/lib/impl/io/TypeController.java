package com.gallato.subscription.lib.impl.io;

import com.gallato.dataflow.lib.api.data.DataHelper;
import com.gallato.dataflow.lib.api.data.IData;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.util.lib.api.autolog.Logger;

import java.util.concurrent.Executor;

/** Feeds one subscription with the stored and live data of its descriptor. */
public abstract class TypeController {

    private static final Logger LOGGER = Logger.getLogger(TypeController.class);

    protected final TypeDescriptor descriptor;

    protected TypeControllerCollection messageSender;

    protected IStoredDataProgress storedProgress;

    /** Cleared by stopStored; fetches stop at their next step. */
    protected volatile boolean storedOn;

    private ILiveDataProvider liveProvider;

    public TypeController(final TypeDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public TypeDescriptor getDescriptor() {
        return descriptor;
    }

    public void setMessageSender(final TypeControllerCollection sender) {
        this.messageSender = sender;
    }

    public void setStoredProgress(final IStoredDataProgress progress) {
        this.storedProgress = progress;
    }

    public void startLive(final ILiveDataProvider provider) {
        liveProvider = provider;
        provider.subscribe(descriptor, data -> liveData(DataHelper.bytesToData(data)));
    }

    public void stopLive() {
        if (liveProvider != null) {
            liveProvider.unsubscribe(descriptor);
            liveProvider = null;
        }
    }

    /** Fetches on the executor, then ends the stored progress. */
    public void startStored(final IStoredDataProvider provider, final Executor executor) {
        storedOn = true;
        executor.execute(() -> {
            try {
                fetch(provider);
            } catch (RuntimeException e) {
                LOGGER.error("Stored fetch failed for " + descriptor, e);
                storedProgress.error(String.valueOf(e));
            } finally {
                storedProgress.end();
            }
        });
    }

    public void stopStored() {
        storedOn = false;
    }

    /** Called on the service's thread with one live item. */
    protected abstract void liveData(IData item);

    /** Fetches the stored data, on an executor thread. */
    protected abstract void fetch(IStoredDataProvider provider);

    /** Queues action as a user message of the given type. */
    protected void send(final IUserMessage.UserMessageType type, final Runnable action) {
        messageSender.sendMessage(new UserMessage(type, action));
    }
}
