package com.gallato.model.lib.api.event;

import com.gallato.model.lib.api.metadata.IMetadataContainer;
import com.gallato.model.lib.api.route.IRoute;
import com.gallato.util.lib.api.programparameters.IParameterSet;
import com.gallato.util.lib.api.serialize.ISerializable;

import java.net.URI;
import java.util.List;
import java.util.UUID;

/** A race of an event; races are ordered by tracking start time. */
public interface IRace extends IMetadataContainer, ISerializable, Comparable<IRace> {

	/** Returns the id. */
	UUID getId();

	/** Returns the name. */
	String getName();

	List<IRaceCompetitor> getRaceCompetitors();

	/** Returns the race competitor of the competitor id, or null. */
	IRaceCompetitor getRaceCompetitor(UUID competitorId);

	long getRaceStartTime();

	long getRaceEndTime();

	long getTrackingStartTime();

	long getTrackingEndTime();

	List<IRoute> getRoutes();

	RaceStatusType getStatus();

	IEvent getEvent();

	URI getParamsURI();

	void addRaceCompetitor(IRaceCompetitor raceCompetitor);

	void deleteRaceCompetitor(UUID raceCompetitorId);

	URI getStoredURI();

	IParameterSet getParameterSet();

	URI getLiveURI();

	IRaceSerie getRaceSerie();

	/** Reads the race again from its parameter file. */
	void reloadFromServer() throws RaceLoadingException;

	/** Returns the first route, or null. */
	IRoute getDefaultRoute();

	/** Returns the live delay in seconds. */
	int getLiveDelay();
}
