/*
 * Builds race and event model objects from a flat key/value parameter set, or from JSON readers,
 * and keeps one object per UUID in a registry map for each model type. The parameter-set path runs
 * createRace, then doCreateRace, which registers the event and the race. readParameters then fills
 * them in a fixed order, because later steps look up objects that earlier steps returned: race
 * series, classes, competitors, teams, controls and control routes. After the race is built, an
 * addAttachments overload stores "server", "database" and sometimes "url" values on the event. The
 * registry maps are instance fields, so every call on the same factory shares them and merges into
 * objects created by earlier calls.
 */
package com.gallato.model.lib.impl.event;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.gallato.model.lib.api.attachment.IAttachmentManager;
import com.gallato.model.lib.api.event.CreateModelException;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.ICompetitorClass;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IEventFactory;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceSerie;
import com.gallato.model.lib.api.event.ITeam;
import com.gallato.model.lib.api.event.RaceLoadingException;
import com.gallato.model.lib.api.route.IControlRoute;
import com.gallato.model.lib.api.route.IPathRoute;
import com.gallato.model.lib.impl.event.json.JSONClubsReader;
import com.gallato.model.lib.impl.event.json.JSONEventsReader;
import com.gallato.model.lib.impl.event.json.JSONRacesReader;
import com.gallato.model.lib.impl.event.json.NotExistJSONException;
import com.gallato.model.lib.impl.event.json.ReadingJSONException;
import com.gallato.model.lib.impl.route.Control;
import com.gallato.model.lib.impl.route.ControlPoint;
import com.gallato.model.lib.impl.route.ControlRoute;
import com.gallato.model.lib.impl.route.PathRoute;
import com.gallato.util.lib.api.UtilLocator;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Creates events, races and their related model objects and keeps one instance per id.
 */
public class EventFactory implements IEventFactory{

	/**
	 * Used only to report a parameters URI that cannot be turned into a URL while attaching
	 * values.
	 */
	private static final Logger LOGGER = Logger.getLogger(EventFactory.class);

	/** The events. */
	private Map<UUID, Event> events = new HashMap<UUID, Event>();

	/** The races. */
	private Map<UUID, Race> races = new HashMap<UUID, Race>();

	/** The competitors. */
	private Map<UUID, Competitor> competitors = new HashMap<UUID, Competitor>();

	/** The competitor classes. */
	private Map<UUID, CompetitorClass> competitorClasses = new HashMap<UUID, CompetitorClass>();

	/** The control routes. */
	private Map<UUID, ControlRoute> controlRoutes = new HashMap<UUID, ControlRoute>();

	/** The path routes. */
	private Map<UUID, PathRoute> pathRoutes = new HashMap<UUID, PathRoute>();

	/** The teams. */
	private Map<UUID, Team> teams = new HashMap<UUID, Team>();

	/** The race series. */
	private Map<UUID, RaceSerie> raceSeries = new HashMap<UUID, RaceSerie>();

	/**
	 * Loads a parameter set from the URI and builds the race from it. Event attachments are then
	 * derived from the URI itself, not from a "filebase" parameter.
	 */
	@Override
	public IRace createRace(URI parametersURI) throws CreateModelException{
		IParameterSet params = UtilLocator.createParamerSet(parametersURI);
		IRace race;
		try {
			race = doCreateRace(params);
		} catch (RaceLoadingException e) {
			throw new CreateModelException(e);
		}
		// This must run after doCreateRace, because the event is reached through the race, and
		// readParameters is what links the two.
		addAttachments(race.getEvent(), parametersURI);
		return race;
	}
	
	/**
	 * Delegates to the parameter-set overload, so attachments come from the "filebase" parameter
	 * rather than from parametersURI.
	 */
	@Override
	public IRace createRace(URI parametersURI, URI liveUri, URI storedUri) throws CreateModelException {
		IParameterSet params = UtilLocator.createParamerSet(parametersURI);
		return this.createRace(params, liveUri, storedUri);
	}
	
	/**
	 * Overwrites the "live-uri" and "stored-uri" entries in the caller's own parameter set before
	 * building, so the change stays in that set after the call. Both URIs must be non-null,
	 * because toString is called on them.
	 */
	@Override
	public IRace createRace(IParameterSet parameterSet, URI liveUri, URI storedUri) throws CreateModelException {
		// Override the Live & Store URI params
		parameterSet.setParameter("live-uri", liveUri.toString());
		parameterSet.setParameter("stored-uri", storedUri.toString());
		try {
			return this.createRace(parameterSet);
		} catch (CreateModelException e) {
			// A failure from the inner createRace is wrapped once more in a new
			// CreateModelException.
			throw new CreateModelException(e);
		}
	}


	
	private void addAttachments(IEvent event, URI parametersURI) {
		IAttachmentManager attachmentManager = ModelLocator.getAttachmentManager();
		if(parametersURI != null) {
			URL parametersURL;
			try {
				parametersURL = parametersURI.toURL();
			} catch (MalformedURLException e) {
				// Returns before any attachment is set, so the event gets no url, server or
				// database value.
				LOGGER.error("Error attaching attributes to the event", e);
				return;
			}
			IAttachmentKey attachmentKey = attachmentManager.newKey(IEvent.class, "url");
			event.setAttachment(attachmentKey, parametersURI);
			String URLParts[] = parametersURL.toExternalForm().split("/");
			String serverURL = "";
			// Joins every part except the last, each followed by "/". The result always ends with
			// a slash.
			for(int i = 0; i < URLParts.length - 1; i++) {
				serverURL += URLParts[i] + "/";
			}
			attachmentKey = attachmentManager.newKey(IEvent.class, "server");
			event.setAttachment(attachmentKey, serverURL);
			String databaseName = null;
			// Guards against a URL with fewer than two parts, where there is no second-to-last
			// segment.
			if (URLParts.length >= 2) {
				String part = URLParts[URLParts.length - 2];
				if(part.startsWith("event_"))
					databaseName = part;
			}
			//Trying now get the db from the last part of the URL, something like model-support/event_<uuid>-0
			if(databaseName == null) {
				// The fallback uses the last segment. For "params_event_ab-0", the part from
				// "event_" onward is "event_ab-0", and cutting it at the first "-" gives
				// "event_ab". With no "-", no database is derived.
				String part = URLParts[URLParts.length - 1];
				int index = part.indexOf("event_");
				if(index >= 0) {
					part = part.substring(index, part.length());
					index = part.indexOf("-");
					if(index > 0) {
						databaseName = part.substring(0, index);
					}
				}	
			}
			// When neither the directory name nor the file name yields a name, the event gets no
			// "database" attachment at all.
			if(databaseName != null) {
				attachmentKey = attachmentManager.newKey(IEvent.class, "database");
				event.setAttachment(attachmentKey, databaseName);
			}
		}		
	}
	
	/**
	 * Builds a new Race from RaceID and RaceName, then applies the optional timing fields.
	 * doCreateRace checks that RaceID exists before it calls this.
	 */
	private Race readRaceInfo(IParameterSet parameterSet) throws RaceLoadingException {
		UUID raceId = parameterSet.getParameterUUID("RaceID");
		String raceName = parameterSet.getParameter("RaceName");
		Race race = new Race(raceId, raceName, parameterSet);
		readRaceInfo(parameterSet, race);
		return race;
	}

	/**
	 * Throws when RaceID is missing, and names the first URI of the set in the message. Each
	 * optional key is applied only when it is present, so an absent key leaves the race's existing
	 * value untouched. doCreateRace passes a null race, which is fine only because that call
	 * always takes the throwing branch.
	 */
	void readRaceInfo(IParameterSet parameterSet, Race race) throws RaceLoadingException {
		if (!parameterSet.isParameter("RaceID")){
			throw new RaceLoadingException("The parameter file " 
					+ parameterSet.getURIs().get(0) 
					+ " doesn't " 
					+ "contains the RaceID parameter");
		}

		parameterSet.getParameterUUID("RaceID");
		parameterSet.getParameter("RaceName");
		if(parameterSet.isParameter("RaceStartTime"))
			race.setStartTime(parameterSet.getParameterDateLong("RaceStartTime"));
		if(parameterSet.isParameter("RaceEndTime"))
			race.setEndTime(parameterSet.getParameterDateLong("RaceEndTime"));
		if(parameterSet.isParameter("RaceTrackingStartTime"))
			race.setTrackingStartTime(parameterSet.getParameterDateLong("RaceTrackingStartTime"));
		if(parameterSet.isParameter("RaceTrackingEndTime"))
			race.setTrackingEndTime(parameterSet.getParameterDateLong("RaceTrackingEndTime"));
		if(parameterSet.isParameter("RaceDataSheet"))
			race.setMetadata(parameterSet.getParameter("RaceDataSheet"));
		if(parameterSet.isParameter("LiveDelaySecs"))
			race.setLiveDelay(parameterSet.getParameterInt("LiveDelaySecs"));
	}

	/**
	 * Scans Class1, Class2 and so on up to Class999, and stops at the first number with no
	 * ClassNUUID key. A class that has a UUID but no Name is skipped without ending the scan.
	 * Classes pass through the registry, so the returned map holds the registered instances keyed
	 * by UUID, ready for readCompetitors.
	 */
	private HashMap<UUID, CompetitorClass> readCompetitorClasses(IParameterSet parameterSet, Event event) {
		int j;
		String prefix;
		UUID classUUID;
		CompetitorClass competitorClass;
		String className;
		HashMap<UUID, CompetitorClass> compClasses = new HashMap<UUID, CompetitorClass>();
		for (j=1; j<1000; j++){
			prefix = "Class" + j;
			if (parameterSet.isParameter(prefix + "UUID")){
				classUUID = parameterSet.getParameterUUID(prefix + "UUID");
				if(parameterSet.isParameter(prefix + "Name")) {
					className = parameterSet.getParameter(prefix + "Name");
					// The name is passed for two constructor arguments.
					competitorClass = addCompetitorClass(new CompetitorClass(classUUID, className, className));
					event.addCompetitorClass(competitorClass);

					compClasses.put(classUUID, competitorClass);
				}
			}else
				break;
		}
		return compClasses;
	}

	/*
	 * add some competitors from a parameter set
	 */
	private HashMap<UUID, Competitor> readCompetitors(IParameterSet parameterSet, Event event, Race race, HashMap<UUID, CompetitorClass> compClasses) {
		int j, i;
		int[] IDlist = null;
		String prefix;
		UUID compUuid;
		String name;
		Competitor comp;
		UUID markerUUID;
		UUID classuuid;
		CompetitorClass compClass;
		HashMap<UUID, Competitor> competitors = new HashMap<UUID, Competitor>();
		RaceCompetitor raceComp;
		// an optional competitor IDlist
		String initials;
		// Without compIDlist, numbers 1 to 1000 are each probed. With "compIDlist" set to
		// "3,7,12", IDlist becomes [3,7,12], maxcompno becomes 3, and only comp3, comp7 and comp12
		// are read. Every list entry must parse as an int with no spaces, or Integer.parseInt
		// throws NumberFormatException.
		int maxcompno = 1000;
		if(parameterSet.isParameter("compIDlist")) {
			String list = parameterSet.getParameter("compIDlist");
			String lv[] = list.split(",");
			IDlist = new int[lv.length];
			for(j = 0; j < lv.length; j++) {
				IDlist[j] = Integer.parseInt(lv[j]);
			}
			maxcompno = lv.length;
		}
		for(j = 0; j < maxcompno; j++) {
			// use ID from list or just index+1
			if(maxcompno == 1000)
				i = j + 1;
			else
				i = IDlist[j];
			prefix = "comp" + i;
			// A missing compNuuid only skips that number. Unlike the other readers, the scan does
			// not stop at a gap.
			if(parameterSet.isParameter(prefix + "uuid")) {
				compUuid = parameterSet.getParameterUUID(prefix + "uuid");
				name = parameterSet.getParameter(prefix + "name");
				comp = new Competitor(compUuid, null, name, null);
				// Falls back to the nameshort key only when the initials value is null.
				initials = parameterSet.getParameter(prefix + "initials");
				if((initials == null) && parameterSet.isParameter(prefix + "nameshort"))
					initials = parameterSet.getParameter(prefix + "nameshort");
				comp.setShortName(initials);
				if(parameterSet.isParameter(prefix + "description"))
					comp.setDescription(parameterSet.getParameter(prefix + "description"));
				// Only classes read from this same parameter set can match. An unknown class UUID
				// leaves the competitor without a class.
				if (parameterSet.isParameter(prefix+"ClassUUID")) {
					classuuid = parameterSet.getParameterUUID(prefix + "ClassUUID");
					compClass = compClasses.get(classuuid);
					if(compClass != null)
						comp.setCompetitorClass(compClass);
				}
				if(parameterSet.isParameter(prefix + "color"))
					comp.setColor(parameterSet.getParameterColor(prefix + "color"));
				if(parameterSet.isParameter(prefix + "nationality"))
					comp.setNationality(parameterSet.getParameter(prefix + "nationality"));
				if(parameterSet.isParameter(prefix + "DataSheet"))
					comp.setMetadata(parameterSet.getParameter(prefix + "DataSheet"));

				// get the optional marker UUID - it could be stored under either of two keys
				markerUUID = null;
				if(parameterSet.isParameter(prefix + "MarkerUUID")) {
					markerUUID = parameterSet.getParameterUUID(prefix + "MarkerUUID");
				} else if(parameterSet.isParameter(prefix + "CompMarkerUUID")) {
					markerUUID = parameterSet.getParameterUUID(prefix + "CompMarkerUUID");
				}

				//get the handicap optional parameters
				if(parameterSet.isParameter(prefix + "handicap"))
					comp.setHandicapToT(parameterSet.getParameterFloat(prefix + "handicap"));
				// handicap goes to the time-based setter and handicapDistance to the
				// distance-based one, each read as a float.
				if(parameterSet.isParameter(prefix + "handicapDistance"))
					comp.setHandicapToD(parameterSet.getParameterFloat(prefix + "handicapDistance"));


				// The registry may return an instance that already existed with the same UUID.
				// Reassigning comp makes the RaceCompetitor, the event and the returned map all
				// refer to that one instance.
				comp = addCompetitor(comp);
				// In the fallback chain below, a start time of zero or less counts as not set. If
				// all three sources are unset, the competitor's start time is never set.
				raceComp = new RaceCompetitor(comp, race);
				//get the competitor startTime optional parameter
				//check if the comp has specific startime from config
				if(parameterSet.isParameter(prefix + "StartTime"))
					raceComp.setStartTime(parameterSet.getParameterDateLong(prefix + "StartTime"));
				//if not , the startTime is considered to be the general race startTime if found from config
				else if(race.getRaceStartTime() > 0)
					raceComp.setStartTime(race.getRaceStartTime());
				// if that is not set, consider the trackingmintime
				else if(race.getTrackingStartTime() > 0)
					raceComp.setStartTime(race.getTrackingStartTime());
				event.addCompetitor(comp);
				race.addRaceCompetitor(raceComp);
				// The map returned here is what readTeams uses to resolve team members.
				competitors.put(compUuid, comp);
			}
		}
		return competitors;
	}
	
	/**
	 * Scans Team1 to Team999 and stops at the first missing TeamNUUID. A team without a name is
	 * named after its UUID string. Members are listed as TeamNcomp1uuid, TeamNcomp2uuid and so on,
	 * and each one found among this set's competitors gets the team assigned to it.
	 */
	private void readTeams(IParameterSet parameterSet, Event event, HashMap<UUID, Competitor> competitors) {
		int j, i;
		String prefix;
		UUID uuid;
		String name;
		Team team;
		UUID cuuid;
		Competitor c;
		for (j=1; j<1000; j++){
			prefix = "Team" + j;
			if (parameterSet.isParameter(prefix + "UUID")){
				uuid = parameterSet.getParameterUUID(prefix + "UUID");
				name = uuid.toString();
				if(parameterSet.isParameter(prefix + "name"))
					name = parameterSet.getParameter(prefix + "name");
				team = addTeam(new Team(uuid, name));
				event.addTeam(team);
				// add members to the team
				i = 1;
				// Member numbers must be contiguous from 1, because the loop ends at the first
				// missing key, or after member 999.
				while((i < 1000) && (parameterSet.isParameter(prefix + "comp" + i + "uuid"))) {
					cuuid = parameterSet.getParameterUUID(prefix + "comp" + i + "uuid");
					c = competitors.get(cuuid);
					// A member UUID not read as a competitor from this set is ignored.
					if(c != null)
						c.setTeam(team);
					i++;
				}
			} else 
				break;
		}
	}

	
	
	/**
	 * Scans Route1 to Route99 and stops at the first missing RouteNUUID. Within a route, every
	 * control-point index from 1 to 999 is probed, so gaps are allowed. Controls are added in
	 * index order and resolved through the map from readControls.
	 */
	private void readControlRoute(IParameterSet parameterSet, Event event, Race race, HashMap<UUID,Control> controls) {
		UUID routeId;
		String routeName;
		ControlRoute route;
		String prefix;
		int j;
		UUID id;
		Control control;
		String key;
		for(int r=1; r<100; r++){
			prefix = "Route" + r;
			if (parameterSet.isParameter(prefix + "UUID")){
				routeId = parameterSet.getParameterUUID(prefix + "UUID");
				routeName = parameterSet.getParameter(prefix + "Description");
				route = new ControlRoute(routeId, routeName);
				if(parameterSet.isParameter(prefix + "DataSheet"))
					route.setMetadata(parameterSet.getParameter(prefix + "DataSheet"));
				for (j=1; j<1000; j++){
					key = prefix + "ControlPoint" + j +"UUID";
					if (parameterSet.isParameter(key)){
						id = parameterSet.getParameterUUID(key);
						control = controls.get(id);
						route.addControl(control);
					}
				}
				// The route passes through the registry before it is attached, so the event and
				// the race share the single registered instance.
				route = addControlRoute(route);
				event.addRoute(route);
				race.addRoute(route);
			}else
				break;
		}
	}

	/**
	 * Reads ControlPoint1, ControlPoint2 and so on until the first missing UUID. A control with no
	 * name is called "M1". Without a ShortName, the short name is the first two characters of the
	 * name, so "Buoy" gives "Bu". Controls do not pass through a registry map. They are attached
	 * to the event and returned keyed by UUID for readControlRoute.
	 */
	private HashMap<UUID,Control> readControls(IParameterSet parameterSet, Event event) {
		int j;
		String prefix;
		String name;
		UUID id;
		String shortName;
		boolean hasTwoPoints = false;
		Control control;
		double mark1lat, mark1lon, mark2lat, mark2lon;
		ControlPoint controlPoint;
		HashMap<UUID,Control> marks = new HashMap<UUID,Control>();

		for (j=1; j<1000; j++){
			prefix = "ControlPoint" + j; 
			if (parameterSet.isParameter(prefix+"UUID")){
				if (parameterSet.isParameter(prefix+"Name")){
					name = parameterSet.getParameter(prefix + "Name");
				} else
					name = "M1";

				id = parameterSet.getParameterUUID(prefix + "UUID");
				shortName = parameterSet.getParameter(prefix + "ShortName");
				if (shortName==null)
					shortName = name.substring(0, Math.min(2, name.length()));

				// Reset for every control, because the variable is declared outside the loop.
				// Without the reset, one control's second point flag would carry over to the next
				// control.
				hasTwoPoints = false;
				if (parameterSet.isParameter(prefix + "HasTwoPoints"))
					if(!parameterSet.getParameter(prefix + "HasTwoPoints").equals("0")){
						hasTwoPoints = true;
					}

				control = new Control(id, name, shortName);
				if(parameterSet.isParameter(prefix + "DataSheet"))
					control.setMetadata(parameterSet.getParameter(prefix + "DataSheet"));
				// A mark is added only when both its latitude and longitude are present. Every
				// point gets the event's EventStartTime as its timestamp.
				if (parameterSet.isParameter(prefix + "Mark1Lat") && parameterSet.isParameter(prefix + "Mark1Lon")){
					mark1lat = parameterSet.getParameterDouble(prefix + "Mark1Lat");
					mark1lon = parameterSet.getParameterDouble(prefix + "Mark1Lon");
					controlPoint = new ControlPoint();
					controlPoint.setLon(mark1lon);
					controlPoint.setLat(mark1lat);
					controlPoint.setTimeStamp(parameterSet.getParameterDateLong("EventStartTime"));
					control.addControlPoint(controlPoint);
				}
				// The second mark also requires the HasTwoPoints flag.
				if (hasTwoPoints && parameterSet.isParameter(prefix + "Mark2Lat") && parameterSet.isParameter(prefix + "Mark2Lon")){
					mark2lat = parameterSet.getParameterDouble(prefix + "Mark2Lat");
					mark2lon = parameterSet.getParameterDouble(prefix + "Mark2Lon");
					controlPoint = new ControlPoint();
					controlPoint.setLon(mark2lon);
					controlPoint.setLat(mark2lat);
					controlPoint.setTimeStamp(parameterSet.getParameterDateLong("EventStartTime"));
					control.addControlPoint(controlPoint);
				}
				event.addControl(control);
				marks.put(id, control);
			}else 
				break;
		}

		return marks;
	}



	/**
	 * Same as the URI overload, except that attachments come from the "filebase" parameter, if the
	 * set has one.
	 */
	@Override
	public IRace createRace(IParameterSet parameterSet) throws CreateModelException {
		IRace race;
		try {
			race = doCreateRace(parameterSet);
		} catch (RaceLoadingException e) {
			throw new CreateModelException(e);
		}
		addAttachments(race.getEvent(), parameterSet);
		return race;
	}
	
	/**
	 * For "filebase" "data/ev/event_x", the server is "data/ev/event_x/" and the database is
	 * "event_x", the last "/" segment. Sets without filebase get no attachments.
	 */
	private void addAttachments(IEvent event, IParameterSet parameterSet) {
		IAttachmentManager attachmentManager = ModelLocator.getAttachmentManager();
		if(parameterSet.isParameter("filebase")) {
			IAttachmentKey serverKey = attachmentManager.newKey(IEvent.class, "server");
			event.setAttachment(serverKey, parameterSet.getParameter("filebase") + "/");
			IAttachmentKey databaseKey = attachmentManager.newKey(IEvent.class, "database");
			String parts[] = parameterSet.getParameter("filebase").split("/");
			event.setAttachment(databaseKey, parts[parts.length - 1]);
		}		
	}

	/*
	 * Creates Event, Race Competitor, Control, Route objects from the parameter set
	 * after reading the race ID
	 */
	private IRace doCreateRace(IParameterSet parameterSet) throws RaceLoadingException {
		// Checking first makes a missing RaceID throw before any event is registered.
		if (!parameterSet.isParameter("RaceID"))
			readRaceInfo(parameterSet, null); // throws for the missing RaceID
		UUID eventId = parameterSet.getParameterUUID("EventID");
		String eventName = parameterSet.getParameter("EventName");
		// Registering before reading the race means a known event id merges into, and returns, the
		// instance already stored.
		Event event = addEvent(new Event(eventId, eventName, parameterSet));
		// If the race id is already registered, the stored race takes the new data and is
		// returned. readParameters then fills in that stored instance.
		Race race = addRace(readRaceInfo(parameterSet));
		readParameters(parameterSet, event, race);
		return race;
	}

	/*
	 * Loads the race parameters into the given event and race
	 */
	void readParameters(IParameterSet parameterSet, Event event, Race race){
		// Every later reader relies on this order. Series are read before the RaceSerie lookup,
		// classes before competitors, competitors before teams, and controls before routes.
		race.setEvent(event);

		//Read race series
		readRaceSeries(parameterSet, event);
		// The lookup uses the factory-wide registry, so a series registered by an earlier call
		// also matches. An unknown id sets null.
		if(parameterSet.isParameter("RaceSerie"))
			race.setRaceSerie(raceSeries.get(parameterSet.getParameterUUID("RaceSerie")));

		// read in the competitor classes
		HashMap<UUID, CompetitorClass> compClasses = readCompetitorClasses(parameterSet, event);

		//Read Competitors
		HashMap<UUID, Competitor> competitors = readCompetitors(parameterSet, event, race, compClasses);
		
		//Read Teams
		readTeams(parameterSet, event, competitors);

		//Read Controls
		HashMap<UUID, Control> marks = readControls(parameterSet, event);

		//Read Control Route
		readControlRoute(parameterSet, event, race, marks);

		//Path Routes are not loaded here
	}


	/**
	 * Reads RaceSerie1UUID, RaceSerie2UUID and so on until the first gap. Unlike the other
	 * readers, it has no upper limit.
	 */
	private void readRaceSeries(IParameterSet parameterSet, Event event) {

		int i = 1;
		String parameter = "RaceSerie" + i + "UUID";
		UUID id;
		String name;
		RaceSerie raceSerie;
		while (parameterSet.isParameter(parameter)) {

			id = parameterSet.getParameterUUID(parameter);
			name = parameterSet.getParameter("RaceSerie" + i + "Name");
			raceSerie = addRaceSerie(new RaceSerie(id, name));
			event.addRaceSerie(raceSerie);

			i++;
			parameter = "RaceSerie" + i + "UUID";
		}
	}

	//Events and races
	@Override
	public IEvent createEvent(URI jsonWithRaces) throws CreateModelException {
		// Returns the reader's event directly, without registering it, unlike createEvents and
		// createEventsForClubs.
		JSONRacesReader jsonRacesReader = new JSONRacesReader(jsonWithRaces);
		try {
			jsonRacesReader.refresh();
			return jsonRacesReader.getEvent();
		} catch (NotExistJSONException e) {
			throw new CreateModelException(e);
		} catch (ReadingJSONException e) {
			throw new CreateModelException(e);
		}
	}

	//Events
	@Override
	public List<IEvent> createEvents(URI jsonWithEvents) throws CreateModelException {
		try {
			// Each event the reader returns goes through addEvent. The returned list therefore
			// holds the registered instances, which may be earlier objects that took in the new
			// data.
			JSONEventsReader jsonEventsReader = new JSONEventsReader(jsonWithEvents);
			jsonEventsReader.refresh();
			List<IEvent> events = jsonEventsReader.getEvents();
			List<IEvent> newEvents = new ArrayList<IEvent>();
			for (IEvent event : events) {
				newEvents.add(addEvent(event));
			}
			return newEvents;
		} catch (NotExistJSONException e) {
			throw new CreateModelException(e);
		} catch (ReadingJSONException e) {
			throw new CreateModelException(e);
		}
	}

	@Override
	public List<IEvent> createEventsForClubs(URI jsonWithClubs) throws CreateModelException {
		try {
			// Same as createEvents, but the events come from a clubs JSON document.
			JSONClubsReader jsonClubsReader = new JSONClubsReader(jsonWithClubs);
			jsonClubsReader.refresh();
			List<IEvent> events = jsonClubsReader.getEvents();
			List<IEvent> newEvents = new ArrayList<IEvent>();
			for (IEvent event : events) {
				newEvents.add(addEvent(event));
			}
			return newEvents;
		} catch (NotExistJSONException e) {
			throw new CreateModelException(e);
		} catch (ReadingJSONException e) {
			throw new CreateModelException(e);
		}
	}

	/**
	 * Adds the event.
	 * 
	 * @param eventId the event ID
	 * @param eventName the event name
	 * @param racesURI the races URI
	 * @param database the database name
	 * @param startTime the start time
	 * @param endTime the end time
	 * @return the event
	 */
	public Event addEvent(UUID eventId, String eventName, URI racesURI,
			String database, Date startTime, Date endTime) {
		// Builds an Event from the given fields and registers it, merging it into any event
		// already stored under the same id.
		return addEvent(new Event(eventId, racesURI, eventName, database, startTime, endTime));
	}

	/**
	 * Adds the event.
	 * 
	 * @param event the event
	 * @return the event
	 */
	private Event addEvent(IEvent event) {

		// For a known id, the stored object is kept and receives copy(event), and is returned
		// instead of the new one. References taken from earlier calls therefore keep pointing at
		// the live instance. The argument must be an Event, because of the casts.
		if (this.events.containsKey(event.getId())) {
			Event oldEvent = this.events.get(event.getId());
			oldEvent.copy((Event) event);
			return oldEvent;
		}

		this.events.put(event.getId(), (Event) event);
		return (Event) event;
	}

	/**
	 * Creates a new Race object.
	 * 
	 * @param paramsURL the params url
	 * @param uuid the uuid
	 * @param name the name
	 * @param trackingStartTime the tracking start time
	 * @param trackingEndTime the tracking end time
	 * @param raceStartTime the race start time
	 * @param status the status
	 * @param parametersURI the parameters URI
	 * @return the race
	 */
	public Race addRace(String paramsURL, String uuid, String name,
			Date trackingStartTime, Date trackingEndTime, Date raceStartTime, String status, URI parametersURI) {

		// Builds a Race from the listing fields and registers it through the same merge-by-id
		// rule.
		return addRace(new Race(paramsURL,uuid,name,trackingStartTime,trackingEndTime,raceStartTime,status,parametersURI));
	}

	/**
	 * Adds the race.
	 * 
	 * @param race the race
	 * @return the race
	 */
	private Race addRace(IRace race) {
		// Uses the same merge rule as addEvent: a known id returns the stored race after copy, and
		// an unknown id stores and returns the argument.
		if (this.races.containsKey(race.getId())){
			Race oldRace = this.races.get(race.getId());
			oldRace.copy((Race) race);
			return oldRace;
		}

		this.races.put(race.getId(), (Race) race);
		return (Race) race;
	}

	/**
	 * Adds the competitor.
	 * 
	 * @param competitor the competitor
	 * @return the competitor
	 */
	private Competitor addCompetitor(ICompetitor competitor) {

		// A repeated competitor UUID, within one set or across calls, keeps one instance and
		// updates it through copy.
		if (this.competitors.containsKey(competitor.getId())){
			Competitor oldCompetitor = this.competitors.get(competitor.getId());
			oldCompetitor.copy((Competitor) competitor);

			return oldCompetitor;
		}

		this.competitors.put(competitor.getId(), (Competitor) competitor);
		return (Competitor) competitor;
	}

	/**
	 * Adds the competitor class.
	 * 
	 * @param competitorClass the competitor class
	 * @return the competitor class
	 */
	private CompetitorClass addCompetitorClass(ICompetitorClass competitorClass) {

		// Classes merge by id, so the same class UUID in several parameter sets maps to one
		// object.
		if (this.competitorClasses.containsKey(competitorClass.getId())) {
			CompetitorClass oldCompetitorClass = this.competitorClasses.get(competitorClass.getId());
			oldCompetitorClass.copy((CompetitorClass) competitorClass);

			return oldCompetitorClass;
		}

		this.competitorClasses.put(competitorClass.getId(), (CompetitorClass) competitorClass);

		return (CompetitorClass) competitorClass;
	}

	/**
	 * Adds the PathRoute.
	 * 
	 * @param pathRoute the path route
	 * @return the PathRoute
	 */
	private PathRoute addPathRoute(IPathRoute pathRoute) {

		if (this.pathRoutes.containsKey(pathRoute.getId())) {
			PathRoute oldPathRoute = this.pathRoutes.get(pathRoute.getId());
			oldPathRoute.copy((PathRoute) pathRoute);

			return oldPathRoute;
		}

		this.pathRoutes.put(pathRoute.getId(), (PathRoute) pathRoute);

		return (PathRoute) pathRoute;
	}

	/**
	 * Adds the ControlRoute.
	 * 
	 * @param controlRoute the control route
	 * @return the ControlRoute
	 */
	private ControlRoute addControlRoute(IControlRoute controlRoute) {

		// Control routes merge by id, and readControlRoute always attaches whatever instance this
		// returns.
		if (this.controlRoutes.containsKey(controlRoute.getId())) {
			ControlRoute oldControlRoute = this.controlRoutes.get(controlRoute.getId());
			oldControlRoute.copy((ControlRoute) controlRoute);

			return oldControlRoute;
		}

		this.controlRoutes.put(controlRoute.getId(), (ControlRoute) controlRoute);

		return (ControlRoute) controlRoute;
	}

	private RaceSerie addRaceSerie(IRaceSerie raceSerie) {

		// Series merge by id. Because of this, the RaceSerie lookup in readParameters finds series
		// from earlier calls too.
		if (this.raceSeries.containsKey(raceSerie.getId())) {
			RaceSerie oldRaceSerie = this.raceSeries.get(raceSerie.getId());
			oldRaceSerie.copy((RaceSerie) raceSerie);

			return oldRaceSerie;
		}

		this.raceSeries.put(raceSerie.getId(), (RaceSerie) raceSerie);

		return (RaceSerie) raceSerie;
	}

	private Team addTeam(ITeam team) {

		// Teams merge by id. readTeams assigns competitors to the instance returned here, not to
		// the new Team it built.
		if (this.teams.containsKey(team.getId())) {
			Team oldTeam = this.teams.get(team.getId());
			oldTeam.copy((Team) team);

			return oldTeam;
		}

		this.teams.put(team.getId(), (Team) team);

		return (Team) team;
	}

}
