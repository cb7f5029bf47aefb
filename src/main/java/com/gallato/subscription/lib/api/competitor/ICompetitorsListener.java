package com.gallato.subscription.lib.api.competitor;

import com.gallato.model.lib.api.event.ICompetitor;

import java.util.UUID;

/** Listener of the competitors of an event. */
public interface ICompetitorsListener {

    /** A competitor was updated; the event's instance is given. */
    void updateCompetitor(ICompetitor competitor);

    /** A competitor was added. */
    void addCompetitor(ICompetitor competitor);

    /** A competitor was deleted. */
    void deleteCompetitor(UUID competitorId);
}
