package com.gallato.subscription.lib.api.event;

/** Listener of the server's time. */
public interface IServerTimeListener {

    /** The server's UTC time in milliseconds. */
    void gotServerTime(long time);
}
