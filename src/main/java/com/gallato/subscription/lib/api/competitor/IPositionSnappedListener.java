package com.gallato.subscription.lib.api.competitor;

import com.gallato.model.lib.api.event.IRace;

import java.util.UUID;

/** Listener of the competitors' snapped positions in a race. */
public interface IPositionSnappedListener {

    /** Snapped position of a competitor at the given time. */
    void gotPositionSnapped(IRace race, UUID competitorId, long time, double lat, double lon);
}
