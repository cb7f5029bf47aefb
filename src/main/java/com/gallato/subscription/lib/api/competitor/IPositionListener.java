package com.gallato.subscription.lib.api.competitor;

import com.gallato.model.lib.api.event.IRace;

import java.util.UUID;

/** Listener of the competitors' positions in a race. */
public interface IPositionListener {

    /** Position of a competitor at the given time. */
    void gotPosition(IRace race, UUID competitorId, long time, double lat, double lon);
}
