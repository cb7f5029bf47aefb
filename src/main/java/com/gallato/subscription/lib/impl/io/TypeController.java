package com.gallato.subscription.lib.impl.io;

import com.gallato.dataflow.lib.api.data.DataHelper;
import com.gallato.dataflow.lib.api.data.IData;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.util.lib.api.autolog.Logger;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/** Feeds one subscription with the stored and live data of its descriptor. */
public abstract class TypeController {

    private static final Logger LOGGER = Logger.getLogger(TypeController.class);

    /** The controllers fed by a provider's one subscription of a descriptor, by provider and descriptor. */
    private static final Map<ILiveDataProvider, Map<TypeDescriptor, List<TypeController>>> FED = new IdentityHashMap<>();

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

    /** The first controller of a descriptor subscribes the provider; each live item reaches all of them. */
    public void startLive(final ILiveDataProvider provider) {
        liveProvider = provider;
        synchronized (FED) {
            final List<TypeController> fed = FED.computeIfAbsent(provider, p -> new HashMap<>())
                    .computeIfAbsent(descriptor, d -> new CopyOnWriteArrayList<>());
            if (fed.isEmpty()) {
                provider.subscribe(descriptor, data -> fed.forEach(c -> c.liveData(DataHelper.bytesToData(data))));
            }
            fed.add(this);
        }
    }

    /** The last controller of a descriptor ends the provider's subscription. */
    public void stopLive() {
        if (liveProvider != null) {
            synchronized (FED) {
                final Map<TypeDescriptor, List<TypeController>> byDescriptor = FED.get(liveProvider);
                final List<TypeController> fed = byDescriptor.get(descriptor);
                fed.remove(this);
                if (fed.isEmpty()) {
                    byDescriptor.remove(descriptor);
                    if (byDescriptor.isEmpty()) {
                        FED.remove(liveProvider);
                    }
                    liveProvider.unsubscribe(descriptor);
                }
            }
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
