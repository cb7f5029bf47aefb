package com.gallato.subscription.lib.api.competitor;

import com.gallato.model.lib.api.event.IRace;

import java.util.UUID;

/** Listener of the competitors' offset positions in a race. */
public interface IPositionOffsetListener {

    /** Offset position of a competitor at the given time. */
    void gotPositionOffset(IRace race, UUID competitorId, long time, double lat, double lon);
}
