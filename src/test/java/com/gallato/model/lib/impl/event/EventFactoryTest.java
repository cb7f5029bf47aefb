/*
 * Checks that the event factory builds races from key:value parameter files and events from JSON
 * documents written into a JUnit temporary folder, and that reloading updates the existing model
 * objects in place. Small helpers turn single quotes into double quotes so JSON can be written
 * inline, parse UTC times for comparison and read event attachments by name. Every test draws
 * fresh random UUIDs, because the shared factory hands back the same event instance for an id it
 * already knows, as the createEvents test asserts.
 */
package com.gallato.model.lib.impl.event;

import static org.junit.Assert.*;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.gallato.model.lib.api.event.*;
import com.gallato.model.lib.api.route.IControlRoute;
import com.gallato.model.lib.impl.event.json.JSONRacesReader;
import com.gallato.model.lib.impl.event.json.NotExistJSONException;
import com.gallato.model.lib.impl.event.json.ReadingJSONException;
import com.gallato.model.lib.impl.route.Control;
import com.gallato.model.lib.impl.route.ControlPoint;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class EventFactoryTest {

	private static final IEventFactory FACTORY = ModelLocator.getEventFactory();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public Timeout timeout = Timeout.seconds(20);

	/**
	 * Parses a "yyyy-MM-dd HH:mm:ss" string as UTC into epoch milliseconds, the form the model's
	 * time getters are compared in; "1970-01-01 00:01:00" gives 60000. A new formatter is made per
	 * call because SimpleDateFormat keeps mutable state.
	 */
	private static long t(String s) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.parse(s).getTime();
	}

	private static UUID id() {
		return UUID.randomUUID();
	}

	/**
	 * Joins the lines with newlines, turns every single quote into a double quote and overwrites
	 * the file as UTF-8, returning its URI. Because the replacement is global, no written value
	 * can hold a literal apostrophe; rewriting the same file is how the reload tests change the
	 * data.
	 */
	private static URI write(File file, String... lines) throws Exception {
		Files.write(file.toPath(), String.join("\n", lines).replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		return file.toURI();
	}

	/**
	 * Builds a fresh key for IEvent and the name on every call; the assertions rely on a newly
	 * built key with the same name finding the stored value.
	 */
	private static Object attachment(IEvent event, String name) {
		return event.getAttachment(ModelLocator.getAttachmentManager().newKey(IEvent.class, name));
	}

	/**
	 * The event header is fixed (name Regatta, database event_db, start 2024-09-01 midnight)
	 * except for the end time; race entries are joined with commas into the races array.
	 */
	private static String racesJson(UUID event, String end, String... races) {
		return "{'event':{'id':'" + event + "','name':'Regatta','database':'event_db','starttime':'2024-09-01 00:00:00','endtime':'"
				+ end + "'},'races':[" + String.join(",", races) + "]}";
	}

	/**
	 * The race name becomes R-<status>, and the fixed tracking start 11:30 and race start 12:00
	 * are the values the createEvent test checks.
	 */
	private static String race(UUID id, String status, String params) {
		return "{'params_url':'" + params + "','id':'" + id + "','status':'" + status + "','name':'R-" + status
				+ "','tracking_starttime':'2024-09-01 11:30:00','tracking_endtime':'2024-09-01 14:30:00','starttime':'2024-09-01 12:00:00'}";
	}

	@Test
	public void createRaceBuildsEventRaceAndTheirObjects() throws Exception {
		UUID e = id(), r = id(), serie = id(), cls = id(), ann = id(), bob = id(), team = id(), m1 = id(), m2 = id(), m3 = id(), route = id();
		// The folder name matters: the database attachment is expected to equal it, and the server
		// attachment to equal the folder's URI string.
		File dir = tmp.newFolder("event_" + e);
		// The file exercises fallbacks the assertions check: comp2 has no start time so it takes
		// the race start, ControlPoint2 lacks HasTwoPoints so only its first mark becomes a point,
		// ControlPoint3 has no coordinates, and the data sheet splits on ###BREAKLINE### into the
		// wind and course properties.
		URI uri = write(new File(dir, "race.txt"), "EventID:" + e, "EventName:Regatta", "EventStartTime:2024-09-01 10:00:00",
				"RaceID:" + r, "RaceName:Race 1", "RaceStartTime:2024-09-01 12:00:00", "RaceEndTime:2024-09-01 14:00:00",
				"RaceTrackingStartTime:2024-09-01 11:30:00", "RaceTrackingEndTime:2024-09-01 14:30:00",
				"RaceDataSheet:wind=12###BREAKLINE###course=W", "LiveDelaySecs:30",
				"RaceSerie1UUID:" + serie, "RaceSerie1Name:Series", "RaceSerie:" + serie, "Class1UUID:" + cls, "Class1Name:Laser",
				"comp1uuid:" + ann, "comp1name:Ann", "comp1initials:AS", "comp1ClassUUID:" + cls, "comp1color:#FF0000",
				"comp1nationality:FRA", "comp1StartTime:2024-09-01 12:05:00", "comp2uuid:" + bob, "comp2name:Bob",
				"Team1UUID:" + team, "Team1name:Blue", "Team1comp1uuid:" + ann,
				"ControlPoint1UUID:" + m1, "ControlPoint1Name:Start", "ControlPoint1HasTwoPoints:1", "ControlPoint1Mark1Lat:43.1",
				"ControlPoint1Mark1Lon:5.1", "ControlPoint1Mark2Lat:43.2", "ControlPoint1Mark2Lon:5.2",
				"ControlPoint2UUID:" + m2, "ControlPoint2Name:Top", "ControlPoint2Mark1Lat:43.5", "ControlPoint2Mark1Lon:5.5",
				"ControlPoint2Mark2Lat:1", "ControlPoint2Mark2Lon:1", "ControlPoint3UUID:" + m3, "ControlPoint3Name:W",
				"Route1UUID:" + route, "Route1Description:Course", "Route1ControlPoint1UUID:" + m1, "Route1ControlPoint2UUID:" + m2,
				"live-uri:file:/live.txt", "stored-uri:tcp://127.0.0.1:1");
		IRace race = FACTORY.createRace(uri);
		IEvent event = race.getEvent();
		assertEquals(e, event.getId());
		assertEquals("Regatta", event.getName());
		assertSame(race, event.getRace(r));
		assertEquals("Race 1", race.getName());
		assertEquals(t("2024-09-01 12:00:00"), race.getRaceStartTime());
		assertEquals(t("2024-09-01 14:00:00"), race.getRaceEndTime());
		assertEquals(t("2024-09-01 11:30:00"), race.getTrackingStartTime());
		assertEquals(t("2024-09-01 14:30:00"), race.getTrackingEndTime());
		assertEquals("12", race.getProperty("wind"));
		assertEquals("W", race.getProperty("course"));
		assertEquals(30, race.getLiveDelay());
		assertEquals("Series", race.getRaceSerie().getName());
		assertEquals(Arrays.asList(race), race.getRaceSerie().getRaces());
		assertEquals(Arrays.asList(race.getRaceSerie()), event.getRaceSeries());
		ICompetitor a = event.getCompetitor(ann);
		assertEquals("Laser", a.getCompetitorClass().getName());
		assertEquals(event.getCompetitorClasses(), Arrays.asList(a.getCompetitorClass()));
		assertEquals("Blue", a.getTeam().getName());
		assertEquals(event.getTeams(), Arrays.asList(a.getTeam()));
		assertEquals("AS", a.getShortName());
		assertEquals(0xFF0000, a.getColor().getRGB());
		assertEquals("FRA", a.getNationality());
		assertEquals(t("2024-09-01 12:05:00"), race.getRaceCompetitor(ann).getStartTime());
		assertEquals(race.getRaceStartTime(), race.getRaceCompetitor(bob).getStartTime());
		assertEquals("Bob", race.getRaceCompetitor(bob).getCompetitor().getName());
		// Casts to the implementation class to reach the short name and point list; the short name
		// is "St" for "Start" but the whole name for the one-letter "W".
		Control start = (Control) event.getControl(m1), top = (Control) event.getControl(m2);
		assertEquals("St", start.getShortName());
		assertEquals(2, start.getControlPoints().size());
		assertEquals(1, top.getControlPoints().size());
		assertEquals("W", ((Control) event.getControl(m3)).getShortName());
		// Index 1 is the second mark of the two-point start, hence 43.2 and 5.2; its timestamp is
		// the event start time, not a race time.
		ControlPoint p = start.getControlPoints().get(1);
		assertEquals(43.2, p.getLat(), 0);
		assertEquals(5.2, p.getLon(), 0);
		assertEquals(t("2024-09-01 10:00:00"), p.getTimeStamp());
		IControlRoute course = (IControlRoute) race.getDefaultRoute();
		assertEquals("Course", course.getName());
		assertEquals(Arrays.asList(start, top), course.getControls());
		assertSame(course, event.getRoute(route));
		assertEquals(uri, attachment(event, "url"));
		assertEquals(dir.toURI().toString(), attachment(event, "server"));
		assertEquals("event_" + e, attachment(event, "database"));
		assertEquals(new URI("file:/live.txt"), event.getLiveURI());
		assertEquals(new URI("tcp://127.0.0.1:1"), race.getStoredURI());

		// With the database attachment cleared, creating the race again from the same file with
		// explicit live and stored URIs must return the same race, put both URIs on the event and
		// set the database attachment back to the folder name.
		IAttachmentKey database = ModelLocator.getAttachmentManager().newKey(IEvent.class, "database");
		event.setAttachment(database, null);
		assertSame(race, FACTORY.createRace(uri, new URI("file:/l2"), new URI("tcp://127.0.0.1:2")));
		assertEquals(new URI("file:/l2"), event.getLiveURI());
		assertEquals(new URI("tcp://127.0.0.1:2"), event.getStoredURI());
		assertEquals(new URI("file:/l2"), race.getLiveURI());
		assertEquals("event_" + e, event.getAttachment(database));

		// A file that names an event but no race, and a file that was never written; fail() sits
		// outside the catch, so each must throw a CreateModelException caused by a
		// RaceLoadingException.
		for (URI noRace : new URI[] { write(tmp.newFile(), "EventID:" + id()), new File(dir, "none.txt").toURI() }) {
			try {
				FACTORY.createRace(noRace);
				fail();
			} catch (CreateModelException x) {
				assertTrue(x.getCause() instanceof RaceLoadingException);
			}
		}
	}

	@Test
	public void createEventReadsTheRacesAndLoadRacesReloadsThem() throws Exception {
		UUID e = id(), r1 = id(), r2 = id();
		File json = tmp.newFile();
		URI uri = write(json, racesJson(e, "2024-09-03 00:00:00", race(r1, "OFFLINE", "file:/p/r1.txt")));
		IEvent event = FACTORY.createEvent(uri);
		assertEquals(e, event.getId());
		assertEquals("event_db", event.getDatabase());
		assertEquals(t("2024-09-03 00:00:00"), event.getEventEndTime());
		assertEquals(1, event.getRaces().size());
		IRace race = event.getRace(r1);
		assertEquals(RaceStatusType.OFFLINE, race.getStatus());
		assertEquals(t("2024-09-01 11:30:00"), race.getTrackingStartTime());
		assertEquals(t("2024-09-01 12:00:00"), race.getRaceStartTime());
		assertEquals(new URI("file:/p/r1.txt"), race.getParamsURI());
		assertSame(event, race.getEvent());

		// Rewrites the same file with r1 now ONLINE and a new HIDDEN race r2; loadRaces re-reads
		// it, keeps the r1 instance and updates its status in place.
		write(json, racesJson(e, "2024-09-03 00:00:00", race(r1, "ONLINE", "file:/p/r1.txt"), race(r2, "HIDDEN", "file:/p/r2.txt")));
		event.loadRaces();
		assertEquals(2, event.getRaces().size());
		assertSame(race, event.getRace(r1));
		assertEquals(RaceStatusType.ONLINE, race.getStatus());
		assertEquals(RaceStatusType.HIDDEN, event.getRace(r2).getStatus());
		// A separate reader refreshed twice still reports two races, so refreshing does not append
		// duplicates.
		JSONRacesReader reader = new JSONRacesReader(uri);
		reader.refresh();
		reader.refresh();
		assertEquals(2, reader.getRaces().size());
	}

	@Test
	public void createEventsReturnsTheListedEventsAndUpdatesKnownOnes() throws Exception {
		UUID e = id();
		// Created first, so createEvents meets an id it already knows.
		URI races = write(tmp.newFile(), racesJson(e, "2024-09-03 00:00:00", race(id(), "ONLINE", "file:/p/r.txt")));
		IEvent known = FACTORY.createEvent(races);
		// The first entry carries the known id with a new database and end time, the second has no
		// id; date-only values such as 2024-09-05 are expected to read as UTC midnight.
		List<IEvent> events = FACTORY.createEvents(write(tmp.newFile(), "{'events':[{'id':'" + e
				+ "','name':'Regatta','database':'event_new','startTime':'2024-09-01','endTime':'2024-09-05','races_url':'" + races
				+ "'},{'name':'Cup','database':'event_cup','startTime':'2025-04-01','endTime':'2025-04-02','races_url':'" + races + "'}]}"));
		assertEquals(2, events.size());
		// The known event comes back as the same instance, its database and end time taken from
		// the list while its one race is kept.
		assertSame(known, events.get(0));
		assertEquals("event_new", known.getDatabase());
		assertEquals(t("2024-09-05 00:00:00"), known.getEventEndTime());
		assertEquals(1, known.getRaces().size());
		IEvent cup = events.get(1);
		assertEquals("Cup", cup.getName());
		assertEquals("event_cup", cup.getDatabase());
		assertEquals(t("2025-04-01 00:00:00"), cup.getEventStartTime());
		assertTrue(cup.getRaces().isEmpty());
		// the races document names another event: its races are taken, and found by id
		cup.loadRaces();
		IRace race = known.getRaces().get(0);
		assertSame(race, cup.getRace(race.getId()));
	}

	@Test
	public void createEventsForClubsLoadsEachEventOnce() throws Exception {
		UUID a = id(), b = id();
		File da = tmp.newFolder(), db = tmp.newFolder();
		// Each folder gets a jsonservice.php races document, one race for event a and two for
		// event b; the r1/r2/r3 files the params URLs point at are never written.
		write(new File(da, "jsonservice.php"), racesJson(a, "2024-09-03 00:00:00", race(id(), "ONLINE", "file:/p/r.txt")));
		write(new File(db, "jsonservice.php"), racesJson(b, "2024-09-03 00:00:00", race(id(), "ONLINE", "file:/p/r.txt"), race(id(), "ONLINE", "file:/p/s.txt")));
		URI north = write(tmp.newFile(), "{'club':'North','races':[{'params_url':'" + da.toURI() + "r1.txt','event_id':'" + a
				+ "'},{'params_url':'" + db.toURI() + "r2.txt','event_id':'" + b + "'}]}");
		URI south = write(tmp.newFile(), "{'club':'South','races':[{'params_url':'" + da.toURI() + "r3.txt','event_id':'" + a + "'}]}");
		List<IEvent> events = FACTORY.createEventsForClubs(write(tmp.newFile(), "{'events':[{'races_url':'" + north + "'},{'races_url':'" + south + "'}]}"));
		// Two events, not three, although both clubs list event a; the race counts 1 and 2 match
		// the jsonservice.php files beside each params URL.
		assertEquals(2, events.size());
		Map<UUID, Integer> races = new HashMap<UUID, Integer>();
		for (IEvent event : events) {
			races.put(event.getId(), event.getRaces().size());
		}
		assertEquals(Integer.valueOf(1), races.get(a));
		assertEquals(Integer.valueOf(2), races.get(b));
	}

	@Test
	public void reloadFromServerAppliesTheChangedParameterFile() throws Exception {
		UUID e = id(), r = id(), ann = id(), bob = id();
		File file = tmp.newFile();
		IRace race = FACTORY.createRace(write(file, "EventID:" + e, "RaceID:" + r, "LiveDelaySecs:30", "comp1uuid:" + ann, "comp1name:Ann"));
		// Same file rewritten: the delay goes from 30 to 45, a race start appears, comp1 is
		// renamed and comp2 added.
		write(file, "EventID:" + e, "RaceID:" + r, "LiveDelaySecs:45", "RaceStartTime:2024-09-01 12:00:00", "comp1uuid:" + ann,
				"comp1name:Anna", "comp2uuid:" + bob, "comp2name:Bob");
		race.reloadFromServer();
		assertEquals(45, race.getLiveDelay());
		assertEquals(t("2024-09-01 12:00:00"), race.getRaceStartTime());
		assertEquals(2, race.getRaceCompetitors().size());
		assertEquals("Anna", race.getRaceCompetitor(ann).getCompetitor().getName());
		assertSame(race, race.getEvent().getRace(r));
	}

	/**
	 * how 0 calls createEvent, 1 createEvents, anything else createEventsForClubs. Returns the
	 * cause of the CreateModelException, or null when none is thrown, which makes the instanceof
	 * checks fail.
	 */
	private static Throwable cause(int how, URI uri) {
		try {
			if (how == 0) {
				FACTORY.createEvent(uri);
			} else if (how == 1) {
				FACTORY.createEvents(uri);
			} else {
				FACTORY.createEventsForClubs(uri);
			}
		} catch (CreateModelException e) {
			return e.getCause();
		}
		return null;
	}

	@Test
	public void missingOrMalformedJsonGivesCreateModelException() throws Exception {
		URI missing = new File(tmp.getRoot(), "none.json").toURI();
		URI bad = write(tmp.newFile(), "{'events': [");
		// Each of the three entry points must tell a missing document (a path never created) from
		// a truncated one whose events array never closes.
		for (int how = 0; how < 3; how++) {
			assertTrue(cause(how, missing) instanceof NotExistJSONException);
			assertTrue(cause(how, bad) instanceof ReadingJSONException);
		}
	}
}
