/*
 * Holds everything belonging to one event: competitors, competitor classes, teams, races, routes,
 * controls and race series, plus start and end times, a database name and URIs. Competitors,
 * races, routes and controls are each kept both in a list for ordered iteration and in a UUID map
 * for lookup. Adds and deletes on these pairs run under the map's lock, so list and map stay in
 * step and each id appears once. Teams, classes and race series live only in lists and are
 * deduplicated by equals. Updates copy into the already stored instance rather than replacing it,
 * and loadRaces refreshes the races from a JSON source.
 */
package com.gallato.model.lib.impl.event;

import com.gallato.model.lib.api.event.CreateModelException;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.ICompetitorClass;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceSerie;
import com.gallato.model.lib.api.event.ITeam;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IRoute;
import com.gallato.model.lib.impl.AbstractNamed;
import com.gallato.model.lib.impl.event.json.JSONRacesReader;
import com.gallato.model.lib.impl.event.json.NotExistJSONException;
import com.gallato.model.lib.impl.event.json.ReadingJSONException;
import com.gallato.model.lib.impl.route.Control;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Event extends AbstractNamed implements IEvent {

	/**
	 * Paired with competitorsMap; the add and delete methods keep both holding the same entries.
	 */
	private List<ICompetitor> competitors;
	private Map<UUID, ICompetitor> competitorsMap;
	private List<ICompetitorClass> competitorClasses;
	private List<IRace> races;
	private Map<UUID, IRace> racesMap;
	private List<IRoute> routes;
	private Map<UUID, IRoute> routesMap;
	private List<ITeam> teams;
	private List<IControl> controls;
	private Map<UUID, IControl> controlsMap;
	private List<IRaceSerie> raceSeries;

	/**
	 * Milliseconds taken from Date.getTime; left at 0 by the constructors that take no dates.
	 */
	private long startTime = 0, endTime = 0;

	private String database = null;
	private URI racesURI;
	private URI liveURI;
	private URI storedURI;

	/**
	 * Takes the stored and live URIs from the parameters and leaves racesURI, database and times
	 * unset; the list and map setup is repeated in each constructor.
	 */
	public Event(UUID id, String name, IParameterSet parameters) {
		super(id, name);
		this.competitors = new CopyOnWriteArrayList<>();
		this.competitorsMap = Collections
				.synchronizedMap(new HashMap<UUID, ICompetitor>());
		this.competitorClasses = new CopyOnWriteArrayList<>();
		this.races = new CopyOnWriteArrayList<>();
		this.racesMap = Collections
				.synchronizedMap(new HashMap<UUID, IRace>());
		this.routes = new CopyOnWriteArrayList<>();
		this.routesMap = Collections
				.synchronizedMap(new HashMap<UUID, IRoute>());
		this.teams = new CopyOnWriteArrayList<>();
		this.controls = new CopyOnWriteArrayList<>();
		this.controlsMap = Collections
				.synchronizedMap(new HashMap<UUID, IControl>());
		this.raceSeries = new CopyOnWriteArrayList<>();

		this.setURIs(parameters);
	}

	/**
	 * Sets only the races URI; the live and stored URIs stay null.
	 */
	public Event(UUID id, String name, URI racesURI) {
		super(id, name);
		this.competitors = new CopyOnWriteArrayList<>();
		this.competitorsMap = Collections
				.synchronizedMap(new HashMap<UUID, ICompetitor>());
		this.competitorClasses = new CopyOnWriteArrayList<>();
		this.races = new CopyOnWriteArrayList<>();
		this.racesMap = Collections
				.synchronizedMap(new HashMap<UUID, IRace>());
		this.routes = new CopyOnWriteArrayList<>();
		this.routesMap = Collections
				.synchronizedMap(new HashMap<UUID, IRoute>());
		this.teams = new CopyOnWriteArrayList<>();
		this.controls = new CopyOnWriteArrayList<>();
		this.controlsMap = Collections
				.synchronizedMap(new HashMap<UUID, IControl>());
		this.raceSeries = new CopyOnWriteArrayList<>();
		this.racesURI = racesURI;
	}

	/**
	 * Generates a random id and delegates to the full constructor.
	 */
	public Event(URI racesURI, String name, String database, Date startDate,
			Date endDate) {
		this(UUID.randomUUID(), racesURI, name, database, startDate, endDate);
	}

	public Event(UUID id, URI racesURI, String name, String database,
			Date startDate, Date endDate) {
		super(id, name);
		this.competitors = new CopyOnWriteArrayList<>();
		this.competitorsMap = Collections
				.synchronizedMap(new HashMap<UUID, ICompetitor>());
		this.competitorClasses = new CopyOnWriteArrayList<>();
		this.races = new CopyOnWriteArrayList<>();
		this.racesMap = Collections
				.synchronizedMap(new HashMap<UUID, IRace>());
		this.routes = new CopyOnWriteArrayList<>();
		this.routesMap = Collections
				.synchronizedMap(new HashMap<UUID, IRoute>());
		this.teams = new CopyOnWriteArrayList<>();
		this.controls = new CopyOnWriteArrayList<>();
		this.controlsMap = Collections
				.synchronizedMap(new HashMap<UUID, IControl>());
		this.raceSeries = new CopyOnWriteArrayList<>();
		this.racesURI = racesURI;
		// Both dates must be non-null, since getTime is called on each.
		this.startTime = startDate.getTime();
		this.endTime = endDate.getTime();
		this.database = database;
	}

	@Override
	public List<ICompetitor> getCompetitors() {
		// The lock covers only the return; the caller gets the live list and iterates it without
		// holding the lock.
		synchronized (competitorsMap) {
			return this.competitors;
		}
	}

	@Override
	public ICompetitor getCompetitor(UUID id) {
		synchronized (competitorsMap) {
			return this.competitorsMap.get(id);
		}
	}

	@Override
	public List<ICompetitorClass> getCompetitorClasses() {
		return this.competitorClasses;
	}

	@Override
	public List<ITeam> getTeams() {
		return this.teams;
	}

	@Override
	public List<IRace> getRaces() {
		return this.races;
	}

	@Override
	public IRace getRace(UUID id) {
		synchronized (racesMap) {
			return this.racesMap.get(id);
		}
	}

	@Override
	public List<IRoute> getRoutes() {
		return this.routes;
	}

	@Override
	public IRoute getRoute(UUID id) {
		synchronized (routesMap) {
			return this.routesMap.get(id);
		}
	}

	@Override
	public List<IControl> getControls() {
		return this.controls;
	}

	@Override
	public IControl getControl(UUID uid) {
		synchronized (controlsMap) {
			return this.controlsMap.get(uid);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ", " + this._name;
	}

	@Override
	public long getEventStartTime() {
		return this.startTime;
	}

	@Override
	public long getEventEndTime() {
		return this.endTime;
	}

	@Override
	public String getDatabase() {
		return database;
	}

	@Override
	public void loadRaces() throws CreateModelException {
		// A new reader is built on every call, reading from racesURI.
		JSONRacesReader jsonRacesReader = new JSONRacesReader(this.racesURI);
		try {
			jsonRacesReader.refresh();
			IEvent event = jsonRacesReader.getEvent();
			// The reader may hand back this same instance. Clearing and then re-adding our own
			// list would leave it empty, so the copy happens only for a different event. The list
			// and the id map are replaced together.
			if (event != this) {
				// Holding the map lock across the clear and the re-add keeps getRace, addRace,
				// deleteRace and updateRace from running in between. addRace takes the same lock
				// again, which Java allows because monitors are reentrant.
				synchronized (racesMap) {
					this.races.clear();
					this.racesMap.clear();
					for (IRace race : event.getRaces()) {
						this.addRace(race);
					}
				}
			}
		} catch (NotExistJSONException e) {
			// Both kinds of reader failure are wrapped in CreateModelException.
			throw new CreateModelException(e);
		} catch (ReadingJSONException e) {
			throw new CreateModelException(e);
		}

	}

	/**
	 * Merges another event into this one by calling the add methods. Entries already present are
	 * kept, matched by id for competitors, controls, races and routes and by equals for the rest.
	 * Database, times and URIs are overwritten, while id and name are not copied.
	 */
	void copy(Event event) {

		for (ICompetitorClass competitorClass : event.competitorClasses) {
			this.addCompetitorClass(competitorClass);
		}
		for (ICompetitor competitor : event.competitors) {
			this.addCompetitor(competitor);
		}
		for (IControl control : event.controls) {
			this.addControl(control);
		}
		for (IRace race : event.races) {
			this.addRace(race);
		}
		for (IRoute route : event.routes) {
			this.addRoute(route);
		}
		for (ITeam team : event.teams) {
			this.addTeam(team);
		}
		for (IRaceSerie raceSerie : event.raceSeries) {
			this.addRaceSerie(raceSerie);
		}
		this.database = event.database;
		this.endTime = event.endTime;
		this.racesURI = event.racesURI;
		this.startTime = event.startTime;
		this.liveURI = event.liveURI;
		this.storedURI = event.storedURI;

	}

	void addRaceSerie(IRaceSerie raceSerie) {
		// Race series are deduplicated by equals rather than by id.
		if (!this.raceSeries.contains(raceSerie)) {
			this.raceSeries.add(raceSerie);
		}
	}

	@Override
	public void addRace(IRace race) {
		// Synchronizing on the synchronized map uses the same monitor as its own methods, so the
		// containsKey check and both inserts act as one step. A race whose id is already present
		// is ignored, not replaced.
		synchronized (racesMap) {
			if (!this.racesMap.containsKey(race.getId())) {
				this.races.add(race);
				this.racesMap.put(race.getId(), race);
			}
		}
	}

	@Override
	public void deleteRace(UUID uid) {
		// An unknown id is a no-op; the map yields the stored instance, so the list removal
		// targets that exact object.
		synchronized (racesMap) {
			IRace race = this.racesMap.get(uid);
			if (race != null) {
				this.racesMap.remove(uid);
				this.races.remove(race);
			}
		}
	}

	@Override
	public IRace updateRace(IRace race) {
		synchronized (racesMap) {
			// The stored and the given race must both be Race instances. The stored one is updated
			// in place so references held elsewhere see the new values, and null is returned for
			// an unknown id without adding anything.
			Race oldRace = (Race) this.racesMap.get(race.getId());
			if (oldRace != null) {
				oldRace.copy((Race) race);
				return oldRace;
			}
		}
		return null;
	}

	void addTeam(ITeam team) {
		// Teams are deduplicated by equals only.
		if (!this.teams.contains(team)) {
			this.teams.add(team);
		}
	}

	@Override
	public void addControl(IControl control) {
		synchronized (controlsMap) {
			if (!this.controlsMap.containsKey(control.getId())) {
				this.controls.add(control);
				this.controlsMap.put(control.getId(), control);
			}
		}
	}

	@Override
	public void deleteControl(UUID controlId) {
		synchronized (controlsMap) {
			IControl control = this.controlsMap.get(controlId);
			if (control != null) {
				this.controlsMap.remove(controlId);
				this.controls.remove(control);
			}
		}
	}

	@Override
	public IControl updateControl(IControl control) {
		synchronized (controlsMap) {
			// Same in-place update as updateRace, applied to Control instances.
			Control oldControl = (Control) this.controlsMap.get(control.getId());
			if (oldControl != null) {
				oldControl.copy((Control) control);
				return oldControl;
			}
		}
		return null;
	}

	@Override
	public void addCompetitor(ICompetitor competitor) {
		synchronized (competitorsMap) {
			if (!this.competitorsMap.containsKey(competitor.getId())) {
				this.competitors.add(competitor);
				this.competitorsMap.put(competitor.getId(), competitor);
			}
		}
	}

	@Override
	public void deleteCompetitor(UUID competitorId) {
		synchronized (competitorsMap) {
			ICompetitor competitor = this.competitorsMap.get(competitorId);
			if (competitor != null) {
				this.competitorsMap.remove(competitorId);
				this.competitors.remove(competitor);
			}
		}
	}

	@Override
	public ICompetitor updateCompetitor(ICompetitor competitor) {
		synchronized (competitorsMap) {
			// Overwrites the stored competitor through Competitor.copy; the new class's competitor
			// list is not updated by this.
			Competitor oldCompetitor = (Competitor) this.competitorsMap.get(competitor.getId());
			if (oldCompetitor != null) {
				oldCompetitor.copy((Competitor) competitor);
				return oldCompetitor;
			}
		}
		return null;
		
	}

	void addRoute(IRoute route) {
		synchronized (routesMap) {
			if (!this.routesMap.containsKey(route.getId())) {
				this.routes.add(route);
				this.routesMap.put(route.getId(), route);
			}
		}
	}

	void addCompetitorClass(ICompetitorClass competitorClass) {
		// Locks on the list itself, a different monitor from the map locks used by the other add
		// methods.
		synchronized (competitorClasses) {
			if (!this.competitorClasses.contains(competitorClass)) {
				this.competitorClasses.add(competitorClass);
			}
		}
	}

	private void setURIs(IParameterSet parameters) {
		// The stored URI is read whatever the mode.
		storedURI = parameters.getParameterURI("stored-uri");

		// in replay mode no live URI is used
		if (parameters.isParameter("StartReplay")
				&& parameters.getParameterBoolean("StartReplay")) {
			return;
		}

		// Reached only when StartReplay is absent or false; otherwise liveURI stays null.
		liveURI = parameters.getParameterURI("live-uri");
	}

	@Override
	public URI getLiveURI() {
		return liveURI;
	}

	@Override
	public URI getStoredURI() {
		return storedURI;
	}

	@Override
	public List<IRaceSerie> getRaceSeries() {
		return raceSeries;
	}

	public void setDatabase(String database) {
		this.database = database;
	}
}
