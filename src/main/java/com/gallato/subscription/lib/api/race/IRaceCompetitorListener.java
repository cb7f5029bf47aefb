package com.gallato.subscription.lib.api.race;

import com.gallato.model.lib.api.event.IRaceCompetitor;

import java.util.UUID;

/** Listener of the competitors of a race. */
public interface IRaceCompetitorListener {

    /** A race competitor was added. */
    void addRaceCompetitor(IRaceCompetitor raceCompetitor);

    /** The race competitor of a competitor was deleted. */
    void deleteRaceCompetitor(UUID competitorId);
}
