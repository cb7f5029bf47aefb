/*
 * Round-trips model objects through their byte form: each is serialized into a buffer of exactly
 * getSize() bytes, rebuilt through its ByteBuffer constructor, and compared field by field. A race
 * competitor is rebuilt against an event, which must already hold the competitor, race and route
 * it refers to.
 */
package com.gallato.model.lib.impl.event;

import static org.junit.Assert.*;

import com.gallato.model.lib.api.event.RaceStatusType;
import com.gallato.model.lib.impl.route.Control;
import com.gallato.model.lib.impl.route.ControlPoint;
import com.gallato.model.lib.impl.route.ControlRoute;
import com.gallato.util.lib.api.image.Color;
import com.gallato.util.lib.api.serialize.ISerializable;

import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.junit.Test;

public class SerializationTest {

	/** Serializes into a buffer of exactly getSize() bytes, which must be filled. */
	private static ByteBuffer bytes(ISerializable object) {
		ByteBuffer buffer = ByteBuffer.allocate(object.getSize());
		object.serialize(buffer);
		assertFalse(buffer.hasRemaining());
		// Flip so the constructor reads from position 0 up to the written limit.
		buffer.flip();
		return buffer;
	}

	@Test(timeout = 10000)
	public void modelObjectsSurviveTheirByteForm() throws Exception {
		final URL url = new URL("http://127.0.0.1/p.png");
		CompetitorClass laser = new CompetitorClass(UUID.randomUUID(), "Laser", "Single-handed");
		// Non-ASCII names and nationality check that text survives the encoding.
		Team team = new Team(UUID.randomUUID(), "\u00c9quipe");
		team.setNationality("FRA");
		team.setPicture(() -> url);
		Competitor ann = new Competitor(UUID.randomUUID(), "Ann", "Sailor", "AS");
		ann.setDescription("helm");
		ann.setNationality("\u00c5LA");
		ann.setColor(new Color(0x12AB34));
		ann.setPicture(() -> url);
		ann.setHandicapToT(1.25f);
		ann.setHandicapToD(0.5f);
		ann.setMetadata("k=v");
		ann.setCompetitorClass(laser);
		ann.setTeam(team);

		ByteBuffer buffer = bytes(ann);
		Competitor c = new Competitor(buffer);
		// Nothing is left in the buffer, so reading consumes exactly the bytes that were written.
		assertFalse(buffer.hasRemaining());
		assertEquals(ann.getId(), c.getId());
		// The first and last names come back joined by a space.
		assertEquals("Ann Sailor", c.getName());
		assertEquals("AS", c.getShortName());
		assertEquals("helm", c.getDescription());
		assertEquals("\u00c5LA", c.getNationality());
		assertEquals(0x12AB34, c.getColor().getRGB());
		assertEquals(url, c.getPicture().getURL());
		assertEquals(1.25f, c.getHandicapToT(), 0);
		assertEquals(0.5f, c.getHandicapToD(), 0);
		assertEquals("k=v", c.getMetadata().getText());
		// The class and team come back as new objects, so they are compared by value, not
		// identity.
		assertEquals(laser.getId(), c.getCompetitorClass().getId());
		assertEquals("Single-handed", c.getCompetitorClass().getDescription());
		assertEquals("\u00c9quipe", c.getTeam().getName());
		assertEquals("FRA", c.getTeam().getNationality());
		// No icon was set on the team, so it stays null after the round trip.
		assertNull(c.getTeam().getIcon());
		assertEquals(url, c.getTeam().getPicture().getURL());

		Race race = new Race(UUID.randomUUID(), "Race 1");
		race.setTrackingStartTime(1);
		race.setTrackingEndTime(2);
		race.setStartTime(3);
		race.setEndTime(4);
		race.setStatus(RaceStatusType.OFFLINE);
		race.setMetadata("wind=12");
		Race r = new Race(bytes(race));
		assertEquals(race.getId(), r.getId());
		assertEquals("Race 1", r.getName());
		assertEquals("wind=12", r.getMetadata().getText());
		assertEquals(1, r.getTrackingStartTime());
		assertEquals(2, r.getTrackingEndTime());
		assertEquals(3, r.getRaceStartTime());
		assertEquals(4, r.getRaceEndTime());
		assertEquals(RaceStatusType.OFFLINE, r.getStatus());

		RaceSerie serie = new RaceSerie(UUID.randomUUID(), "Series");
		RaceSerie s = new RaceSerie(bytes(serie));
		assertEquals(serie.getId(), s.getId());
		assertEquals("Series", s.getName());

		Event event = new Event(UUID.randomUUID(), "Regatta", new URI("file:/races.json"));
		ControlRoute route = new ControlRoute(UUID.randomUUID(), "Course");
		// These additions must come first: the rebuilt race competitor resolves its competitor,
		// race and route through the event, as the assertSame checks show.
		event.addCompetitor(ann);
		event.addRace(race);
		event.addRoute(route);
		RaceCompetitor rc = new RaceCompetitor(bytes(new RaceCompetitor(ann, 99, race, route)), event);
		assertSame(ann, rc.getCompetitor());
		assertSame(race, rc.getRace());
		assertSame(route, rc.getRoute());
		assertEquals(99, rc.getStartTime());
		// Built without a start time or route; the route is still null after the round trip.
		RaceCompetitor noRoute = new RaceCompetitor(bytes(new RaceCompetitor(ann, race)), event);
		assertSame(ann, noRoute.getCompetitor());
		assertNull(noRoute.getRoute());

		Control control = new Control(UUID.randomUUID(), "Start", "St");
		ControlPoint point = new ControlPoint();
		point.setLat(43.1);
		point.setLon(5.1);
		point.setTimeStamp(7);
		control.addControlPoint(point);
		Control k = new Control(bytes(control));
		assertEquals(control.getId(), k.getId());
		assertEquals("Start", k.getName());
		assertEquals("St", k.getShortName());
		ControlPoint p = k.getControlPoints().get(0);
		assertEquals(43.1, p.getLat(), 0);
		assertEquals(5.1, p.getLon(), 0);
		assertEquals(7, p.getTimeStamp());
	}
}
