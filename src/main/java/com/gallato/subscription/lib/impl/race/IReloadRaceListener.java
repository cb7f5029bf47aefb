package com.gallato.subscription.lib.impl.race;

import java.util.UUID;

/** Told when a subscribed race is reloaded or removed. */
public interface IReloadRaceListener {

    /** The race's tracking window changed. */
    void trackingTimeChange(long oldTrackingStartTime, long oldTrackingEndTime, long newTrackingStartTime, long newTrackingEndTime);

    /** The race was removed from its event. */
    void removed(UUID raceId);
}
