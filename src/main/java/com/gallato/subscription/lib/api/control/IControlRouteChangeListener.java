package com.gallato.subscription.lib.api.control;

import com.gallato.model.lib.api.event.IRace;

import java.util.UUID;

/** Listener of the competitors' route changes in a race. */
public interface IControlRouteChangeListener {

    /** A competitor's route became the route routeId at the given time. */
    void gotRouteChange(IRace race, UUID competitorId, UUID routeId, long time);
}
