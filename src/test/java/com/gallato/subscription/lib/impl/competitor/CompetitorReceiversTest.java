/*
 * Checks that the competitor receivers turn incoming messages into changes to an event model and
 * into listener calls. The first test feeds CompetitorsReceiver one add, one update and one delete
 * for the same competitor id. It then checks the event's competitors and the order of listener
 * calls. The second test feeds PositionReceiver one raw sequence item and checks the decoded
 * position.
 */
package com.gallato.subscription.lib.impl.competitor;

import static org.junit.Assert.*;

import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.impl.event.Competitor;
import com.gallato.model.lib.impl.event.CompetitorClass;
import com.gallato.model.lib.impl.event.Event;
import com.gallato.model.lib.impl.event.Team;
import com.gallato.subscription.lib.api.competitor.ICompetitorsListener;
import com.gallato.subscription.lib.api.competitor.IPositionListener;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class CompetitorReceiversTest {

	/**
	 * Serializes a competitor, with class and team set, into a buffer sized by getSize; the
	 * receiver deserializes this payload, and the id inside it, not the message's id slot, names
	 * the competitor.
	 */
	private static byte[] blob(UUID id, String firstName) {
		Competitor c = new Competitor(id, firstName, "Lee", "L");
		c.setCompetitorClass(new CompetitorClass(UUID.randomUUID(), "C", null));
		c.setTeam(new Team(UUID.randomUUID(), "T"));
		ByteBuffer b = ByteBuffer.allocate(c.getSize());
		c.serialize(b);
		return b.array();
	}

	@Test(timeout = 5000)
	public void kindsChangeEventModelAndReachListener() {
		Event event = new Event(UUID.randomUUID(), "E", (URI) null);
		final List<Object> calls = new ArrayList<Object>();
		CompetitorsReceiver receiver = new CompetitorsReceiver(event, new ICompetitorsListener() {
			public void updateCompetitor(ICompetitor c) { calls.add(c); }
			public void addCompetitor(ICompetitor c) { calls.add(c); }
			public void deleteCompetitor(UUID id) { calls.add(id); }
		});
		// Only kinds 20 to 22 are accepted; every other value from 0 to 59 must be refused.
		for (int kind = 0; kind < 60; kind++) {
			assertEquals("kind " + kind, kind >= 20 && kind <= 22, receiver.isCompatible(kind));
		}
		UUID id = UUID.randomUUID();
		// Kind 21 carries the full serialized competitor and leaves the message's id slot null.
		receiver.onlineMessage(new DataOnlineMessage(1, 21, null, null, null, blob(id, "Ann")));
		ICompetitor added = event.getCompetitor(id);
		assertEquals("Ann Lee", added.getName());
		receiver.onlineMessage(new DataOnlineMessage(2, 20, null, null, null, blob(id, "Bob")));
		// Kind 20 with the same id must update the existing object in place rather than replace
		// it; the name is first and last name joined by a space.
		assertSame(added, event.getCompetitor(id));
		assertEquals("Bob Lee", added.getName());
		// Kind 22 carries only the id and no payload, and must remove the competitor from the
		// event.
		receiver.onlineMessage(new DataOnlineMessage(3, 22, id, null, null, null));
		assertNull(event.getCompetitor(id));
		assertTrue(event.getCompetitors().isEmpty());
		// The listener saw the competitor object twice, once for the add and once for the update,
		// then the bare id of the delete.
		assertEquals(Arrays.asList(added, added, id), calls);
	}

	@Test(timeout = 5000)
	public void positionPayloadReachesListener() {
		final List<Object> got = new ArrayList<Object>();
		UUID id = UUID.randomUUID();
		// The 32-byte payload holds the competitor UUID as its most and then least significant
		// long, then latitude and longitude as doubles.
		byte[] p = ByteBuffer.allocate(32).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).putDouble(45.5).putDouble(-3.25).array();
		// No race is given, and the time passed on (1234) comes from the sequence item, not from
		// the payload.
		new PositionReceiver(null, new IPositionListener() {
			public void gotPosition(IRace race, UUID competitorId, long time, double lat, double lon) {
				got.addAll(Arrays.asList(competitorId, time, lat, lon));
			}
		}).sequenceData(new DataSequenceTimeBytes(7, 1234L, p), true);
		assertEquals(Arrays.<Object>asList(id, 1234L, 45.5, -3.25), got);
	}
}
