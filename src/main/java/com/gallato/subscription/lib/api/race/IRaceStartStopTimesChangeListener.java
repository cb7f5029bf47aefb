package com.gallato.subscription.lib.api.race;

import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.impl.race.StartStopData;

/** Listener of the changes of a race's times. */
public interface IRaceStartStopTimesChangeListener {

    /** The tracking start or end changed. */
    void gotTrackingStartStopTime(IRace race, StartStopData data);

    /** The race start or end changed. */
    void gotRaceStartStopTime(IRace race, StartStopData data);
}
