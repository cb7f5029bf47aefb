package com.gallato.subscription.lib.impl;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.live.ITimeOfServer;
import com.gallato.dataflow.lib.impl.DefaultDataProviderFactory;
import com.gallato.subscription.lib.impl.io.IStoredDataProgress;
import com.gallato.subscription.lib.impl.io.IUserMessage.UserMessageType;
import com.gallato.subscription.lib.impl.io.TypeController;
import com.gallato.subscription.lib.impl.io.TypeControllerCollection;
import com.gallato.subscription.lib.impl.io.UserMessage;
import com.gallato.util.lib.api.autolog.Logger;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The data of one subscriber: its providers, an IOService with its thread, an executor for stored
 * fetches and the collection of its TypeControllers. Stored data flows until stop(), which alone
 * sends STORED_STOPPED.
 */
class DataController implements IStoredDataProgress {

    private static final Logger LOGGER = Logger.getLogger(DataController.class);

    private final IOService service = new IOService();

    private final Thread serviceThread;

    private final ExecutorService executor;

    private final ILiveDataProvider liveProvider;

    private final TypeControllerCollection collection;

    private volatile ITimeOfServer timeCallback;

    DataController(final URI liveUri, final URI storedUri, final String name) throws ProviderCreationException {
        final DefaultDataProviderFactory factory = new DefaultDataProviderFactory();
        liveProvider = factory.createLiveDataProvider(liveUri, service, name, name);
        executor = Executors.newCachedThreadPool(r -> new Thread(r, name + "stored"));
        collection = new TypeControllerCollection(liveProvider, factory.createStoredDataProvider(storedUri, service),
                executor, this);
        serviceThread = new Thread(service::run, name + "io");
    }

    void add(final TypeController controller) {
        collection.add(controller);
    }

    void remove(final TypeController controller) {
        collection.remove(controller);
    }

    /** Asks the live provider for the server's time, answered on the service's thread; null cancels. */
    void getUtcTime(final ITimeOfServer callback) {
        timeCallback = callback;
        if (callback != null && liveProvider != null) {
            service.add_custom_callback(() -> {
                if (timeCallback == callback) {
                    liveProvider.getTimeOfServer(callback);
                }
            });
        }
    }

    /** Starts stored and live, then the service's thread. */
    void start() {
        collection.startStored();
        collection.startLive();
        serviceThread.start();
    }

    /** Stops the feeds, the message thread, the service and the executor. */
    void stop() {
        collection.stopLive();
        collection.stopStored();
        collection.sendMessage(new UserMessage(UserMessageType.LIVE_STOPPED, () -> { }));
        collection.sendMessage(new UserMessage(UserMessageType.STORED_STOPPED, () -> { }));
        service.stop();
        executor.shutdownNow();
    }

    @Override
    public void progress(final long numerator, final long denominator) {
        LOGGER.debug("Stored progress " + numerator + "/" + denominator);
    }

    @Override
    public void begin() {
    }

    @Override
    public void end() {
    }

    @Override
    public void error(final String msg) {
        LOGGER.warn(msg);
    }
}
