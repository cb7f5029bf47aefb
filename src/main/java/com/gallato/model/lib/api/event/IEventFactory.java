package com.gallato.model.lib.api.event;

import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.net.URI;
import java.util.List;

/** Builds events and races; one instance per id is kept. */
public interface IEventFactory {

	/** Creates the race, its event and their objects from a parameter file. */
	IRace createRace(URI parametersURI) throws CreateModelException;

	/** Same, with the live and stored URIs replacing the file's. */
	IRace createRace(URI parametersURI, URI liveUri, URI storedUri) throws CreateModelException;

	/** Same from a parameter set, with the live and stored URIs replacing the set's. */
	IRace createRace(IParameterSet parameterSet, URI liveUri, URI storedUri) throws CreateModelException;

	/** Creates the race from a parameter set. */
	IRace createRace(IParameterSet parameterSet) throws CreateModelException;

	/** Creates the event and its races from a races JSON. */
	IEvent createEvent(URI jsonWithRaces) throws CreateModelException;

	/** Creates the events of an events JSON. */
	List<IEvent> createEvents(URI jsonWithEvents) throws CreateModelException;

	/** Creates the events of the race lists of a clubs JSON. */
	List<IEvent> createEventsForClubs(URI jsonWithClubs) throws CreateModelException;
}
