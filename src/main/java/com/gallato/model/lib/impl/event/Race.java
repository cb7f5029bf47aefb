package com.gallato.model.lib.impl.event;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.api.event.IRaceSerie;
import com.gallato.model.lib.api.event.RaceLoadingException;
import com.gallato.model.lib.api.event.RaceStatusType;
import com.gallato.model.lib.api.route.IRoute;
import com.gallato.model.lib.impl.metadata.AbstractMetadataContainer;
import com.gallato.util.lib.api.UtilLocator;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Class Race.
 */
public class Race extends AbstractMetadataContainer implements IRace {

	private long raceStartTime = 0;

	private long raceEndTime = 0;

	private long trackingStartTime = 0;

	private long trackingEndTime = 0;

	private List<IRaceCompetitor> raceCompetitors;

	private Map<UUID, IRaceCompetitor> raceCompetitorsMap;

	private List<ICompetitor> competitors;

	private List<IRoute> routes;

	private RaceStatusType raceStatusType;

	private IEvent event;

	private URI parametersURI;

	private IParameterSet parameterSet;

	private IRaceSerie raceSerie;

	private int liveDelay;

	/**
	 * Instantiates a new race.
	 *
	 * @param uuid the uuid
	 * @param name the name
	 */
	public Race(UUID uuid, String name) {
		this(uuid, name, null);
	}

	/**
	 * Instantiates a new race.
	 *
	 * @param uuid the uuid
	 * @param name the name
	 * @param parameterSet the parameter set
	 */
	public Race(UUID uuid, String name, IParameterSet parameterSet) {
		super(uuid, name);
		raceCompetitors = new CopyOnWriteArrayList<IRaceCompetitor>();
		raceCompetitorsMap = Collections.synchronizedMap(new HashMap<UUID, IRaceCompetitor>());
		competitors = new CopyOnWriteArrayList<ICompetitor>();
		routes = new CopyOnWriteArrayList<IRoute>();
		// A race built this way starts HIDDEN, with all four times at 0.
		raceStatusType = RaceStatusType.HIDDEN;
		event = null;
		raceSerie = null;
		liveDelay = 60;
		this.parameterSet = parameterSet;
	}

	/**
	 * Instantiates a new race.
	 *
	 * @param paramsURL the params url
	 * @param uuid the uuid
	 * @param name the name
	 * @param trackingStartDate the tracking start date
	 * @param trackingEndDate the tracking end date
	 * @param raceStartDate the race start date
	 * @param onlineStatus the online status
	 * @param parametersURI the parameters URI
	 */
	public Race(String paramsURL, String uuid, String name,
			Date trackingStartDate, Date trackingEndDate, Date raceStartDate,
			String onlineStatus, URI parametersURI) {
		// UUID.fromString throws IllegalArgumentException on a malformed uuid string.
		super(UUID.fromString(uuid), name);
		raceCompetitors = new CopyOnWriteArrayList<IRaceCompetitor>();
		raceCompetitorsMap = Collections.synchronizedMap(new HashMap<UUID, IRaceCompetitor>());
		competitors = new CopyOnWriteArrayList<ICompetitor>();
		routes = new CopyOnWriteArrayList<IRoute>();
		event = null;
		raceSerie = null;
		liveDelay = 60;
		// A null date leaves the matching time at 0. raceEndTime is never set by this constructor.
		if (trackingStartDate != null)
			trackingStartTime = trackingStartDate.getTime();
		if (trackingEndDate != null)
			trackingEndTime = trackingEndDate.getTime();
		if (raceStartDate != null)
			raceStartTime = raceStartDate.getTime();
		setStatus(onlineStatus);
		this.parametersURI = parametersURI;
	}

	/**
	 * Instantiates a new race.
	 *
	 * @param byteBuffer the byte buffer
	 */
	public Race(ByteBuffer byteBuffer) {
		// Fields are read in the exact order serialize writes them: four longs, then the status
		// int. Event, series, parameters and the competitor and route lists are not in the bytes,
		// so they start null or empty.
		super(byteBuffer);
		competitors = new CopyOnWriteArrayList<ICompetitor>();
		routes = new CopyOnWriteArrayList<IRoute>();
		raceCompetitors = new CopyOnWriteArrayList<IRaceCompetitor>();
		raceCompetitorsMap = Collections.synchronizedMap(new HashMap<UUID, IRaceCompetitor>());
		liveDelay = 60;
		trackingStartTime = byteBuffer.getLong();
		trackingEndTime = byteBuffer.getLong();
		raceStartTime = byteBuffer.getLong();
		raceEndTime = byteBuffer.getLong();
		int statusValue = byteBuffer.getInt();
		raceStatusType = RaceStatusType.getStatus(statusValue);
	}

	@Override
	public List<IRaceCompetitor> getRaceCompetitors() {
		return raceCompetitors;
	}

	@Override
	public IRaceCompetitor getRaceCompetitor(UUID competitorId) {
		// Collections.synchronizedMap uses the map itself as its lock, so this lookup cannot
		// interleave with addRaceCompetitor or deleteRaceCompetitor.
		synchronized (this.raceCompetitorsMap) {
			return this.raceCompetitorsMap.get(competitorId);
		}
	}

	@Override
	public long getRaceStartTime() {
		return raceStartTime;
	}

	@Override
	public long getRaceEndTime() {
		return raceEndTime;
	}

	@Override
	public long getTrackingStartTime() {
		return trackingStartTime;
	}

	@Override
	public long getTrackingEndTime() {
		return trackingEndTime;
	}

	/**
	 * Sets the start time.
	 *
	 * @param startTime the new start time
	 */
	public void setStartTime(long startTime) {
		raceStartTime = startTime;
	}

	/**
	 * Sets the end time.
	 *
	 * @param endTime the new end time
	 */
	public void setEndTime(long endTime) {
		raceEndTime = endTime;
	}

	/**
	 * Sets the tracking start time.
	 *
	 * @param trackingStartTime the new tracking start time
	 */
	public void setTrackingStartTime(long trackingStartTime) {
		this.trackingStartTime = trackingStartTime;
	}

	/**
	 * Sets the tracking end time.
	 *
	 * @param trackingEndTime the new tracking end time
	 */
	public void setTrackingEndTime(long trackingEndTime) {
		this.trackingEndTime = trackingEndTime;
	}

	@Override
	public List<IRoute> getRoutes() {
		return routes;
	}

	@Override
	public int getSize() {
		int size = super.getSize();
		// The four longs and the status int that serialize writes. Keep both in step when adding a
		// field.
		size = size + 8 + 8 + 8 + 8 + 4;
		return size;
	}

	@Override
	public void serialize(ByteBuffer byteBuffer) {
		super.serialize(byteBuffer);
		byteBuffer.putLong(trackingStartTime);
		byteBuffer.putLong(trackingEndTime);
		byteBuffer.putLong(raceStartTime);
		byteBuffer.putLong(raceEndTime);
		byteBuffer.putInt(raceStatusType.getValue());
	}

	@Override
	public RaceStatusType getStatus() {
		return raceStatusType;
	}

	/**
	 * Sets the status.
	 *
	 * @param onlineType the new status
	 */
	public void setStatus(RaceStatusType onlineType) {
		raceStatusType = onlineType;
	}

	/**
	 * Sets the status.
	 *
	 * @param onlineStatus the new status
	 */
	public void setStatus(String onlineStatus) {
		// Null or any other string falls through to ONLINE.
		if ("HIDDEN".equals(onlineStatus)) {
			setStatus(RaceStatusType.HIDDEN);
		} else if ("OFFLINE".equals(onlineStatus)) {
			setStatus(RaceStatusType.OFFLINE);
		} else {
			setStatus(RaceStatusType.ONLINE);
		}
	}

	@Override
	public IEvent getEvent() {
		return event;
	}

	/**
	 * Sets the event.
	 *
	 * @param event the new event
	 */
	public void setEvent(Event event) {
		// This also registers the race with the event, so event must not be null.
		this.event = event;
		event.addRace(this);
	}

	@Override
	public int compareTo(IRace race) {
		// Races are ordered only by tracking start time, so races with equal tracking starts
		// compare as 0. Explicit comparisons avoid the overflow that subtracting longs and casting
		// to int could cause.
		if (trackingStartTime > race.getTrackingStartTime()) {
			return 1;
		}
		if (trackingStartTime < race.getTrackingStartTime()) {
			return -1;
		}
		return 0;
	}

	@Override
	public URI getParamsURI() {
		return parametersURI;
	}

	/**
	 * Copy.
	 *
	 * @param race the race
	 */
	public void copy(Race race) {
		// This merges rather than replaces. Competitors and routes are added to the existing ones
		// with duplicates skipped, while the scalar fields are overwritten. Name, id and live
		// delay are not copied.
		event = race.event;
		parametersURI = race.parametersURI;
		parameterSet = race.parameterSet;
		for (IRaceCompetitor raceCompetitor : race.raceCompetitors) {
			addRaceCompetitor(raceCompetitor);
		}
		raceEndTime = race.raceEndTime;
		raceStartTime = race.raceStartTime;
		raceStatusType = race.raceStatusType;
		for (IRoute route : race.routes) {
			addRoute(route);
		}
		raceSerie = race.getRaceSerie();
		trackingEndTime = race.trackingEndTime;
		trackingStartTime = race.trackingStartTime;
	}

	/**
	 * Adds the route.
	 *
	 * @param route the route
	 */
	void addRoute(IRoute route) {
		// Duplicates by equals are skipped. The first route added stays the default route.
		if (!routes.contains(route)) {
			routes.add(route);
		}
	}

	@Override
	public void addRaceCompetitor(IRaceCompetitor raceCompetitor) {
		// check if the race competitor is already in the list
		synchronized (this.raceCompetitorsMap) {
			// Race competitors are keyed by their competitor's id, so a second race competitor for
			// the same competitor is ignored. All three collections change under the one map lock
			// so they stay in step.
			if (!this.raceCompetitorsMap.containsKey(raceCompetitor.getCompetitor().getId())) {
				competitors.add(raceCompetitor.getCompetitor());
				raceCompetitors.add(raceCompetitor);
				this.raceCompetitorsMap.put(raceCompetitor.getCompetitor().getId(), raceCompetitor);
			}
		}
	}

	@Override
	public void deleteRaceCompetitor(UUID raceCompetitorId) {
		synchronized (this.raceCompetitorsMap) {
			// The key is the competitor's id, as stored by addRaceCompetitor. An unknown id
			// changes nothing.
			IRaceCompetitor rc = this.raceCompetitorsMap.get(raceCompetitorId);
			if (rc != null) {
				this.raceCompetitorsMap.remove(raceCompetitorId);
				this.raceCompetitors.remove(rc);
				this.competitors.remove(rc.getCompetitor());
			}
		}
	}

	@Override
	public URI getStoredURI() {
		IParameterSet parameterSet = getParameterSet();
		// Without a parameter set there is no stored URI, and null is returned.
		if (parameterSet != null) {
			return parameterSet.getParameterURI("stored-uri");
		}
		return null;
	}

	@Override
	public IParameterSet getParameterSet() {
		// The parameter set is built once from parametersURI on first use. It stays null when
		// neither is set.
		if ((parameterSet == null) && (parametersURI != null)) {
			parameterSet = UtilLocator.createParamerSet(parametersURI);
		}
		return parameterSet;
	}

	@Override
	public URI getLiveURI() {
		IParameterSet parameterSet = getParameterSet();
		if (parameterSet != null) {
			return parameterSet.getParameterURI("live-uri");
		}
		return null;
	}

	@Override
	public IRaceSerie getRaceSerie() {
		return raceSerie;
	}

	/**
	 * Sets the race series.
	 * @param raceSerie the race series
	 */
	void setRaceSerie(RaceSerie raceSerie) {
		this.raceSerie = raceSerie;
		// This also adds the race to the series, so raceSerie must not be null.
		raceSerie.addRace(this);
	}

	@Override
	public void reloadFromServer() throws RaceLoadingException {
		EventFactory eventFactory = (EventFactory) ModelLocator.getEventFactory();
		// Race info is read before parameters. Both calls use the parameter set, which may be
		// created here on first call, or else is read again from its files. event is cast to Event.
		if (parameterSet != null)
			for (URI uri : parameterSet.getURIs())
				parameterSet.readParametersFromFile(uri);
		eventFactory.readRaceInfo(getParameterSet(), this);
		eventFactory.readParameters(getParameterSet(), (Event) event, this);
	}

	@Override
	public IRoute getDefaultRoute() {
		// Returns null when no route has been added.
		if (routes.size() > 0) {
			return routes.get(0);
		}
		return null;
	}

	@Override
	public int getLiveDelay() {
		return liveDelay;
	}

	/**
	 * Sets the live delay.
	 *
	 * @param liveDelay the new live delay
	 */
	public void setLiveDelay(int liveDelay) {
		this.liveDelay = liveDelay;
	}

}
