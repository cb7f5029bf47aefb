/*
 * Fans one server-time answer out to every listener subscribed at that moment. The copy-on-write
 * list lets subscribe and unsubscribe run on other threads while gotTimeOfServer iterates a
 * snapshot.
 */
package com.gallato.subscription.lib.impl.event;

import com.gallato.dataflow.lib.api.live.ITimeOfServer;
import com.gallato.subscription.lib.api.event.IServerTimeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Passes the server's time to every subscribed listener. */
public class ServerTimeReceiver implements ITimeOfServer {

    private final List<IServerTimeListener> listeners = new CopyOnWriteArrayList<IServerTimeListener>();

    public void subscribe(IServerTimeListener listener) {
        listeners.add(listener);
    }

    public void unsubscribe(IServerTimeListener listener) {
        listeners.remove(listener);
    }

    /**
     * The caller can use this count to tell whether any listener remains.
     */
    public int getSubscribersSize() {
        return listeners.size();
    }

    /** {@inheritDoc} */
    public void gotTimeOfServer(long time, long x) {
        // Only the first time value is forwarded, and the second argument is dropped.
        for (IServerTimeListener listener : listeners) {
            listener.gotServerTime(time);
        }
    }
}
