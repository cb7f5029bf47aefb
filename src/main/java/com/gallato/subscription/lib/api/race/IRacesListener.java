package com.gallato.subscription.lib.api.race;

import com.gallato.model.lib.api.event.IRace;

import java.util.UUID;

/** Listener of the races of an event. */
public interface IRacesListener {

    /** A race was updated; the event's instance is given. */
    void updateRace(IRace race);

    /** A race was added. */
    void addRace(IRace race);

    /** A race was deleted. */
    void deleteRace(UUID raceId);

    /** A race is to be reloaded. */
    void reloadRace(UUID raceId);

    /** A race was abandoned. */
    void abandonRace(UUID raceId);
}
