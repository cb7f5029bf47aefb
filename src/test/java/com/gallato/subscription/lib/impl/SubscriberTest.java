/*
 * Runs race and event subscribers end to end against dump files. Stored data comes from a dump
 * served by a TCP bridge on a loopback port, whose IO service runs on a separate thread; live data
 * is a dump file replayed to the subscribers. Rec listeners collect what they receive, and the
 * tests wait for a count and compare sorted lists, so arrival order does not matter. after() runs
 * the recorded stop actions, then stops the IO service and the executor.
 */
package com.gallato.subscription.lib.impl;

import static org.junit.Assert.*;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.data.DataHelper;
import com.gallato.dataflow.lib.prov.stored.tcp.StoredDataTcpBridge;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.event.*;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.impl.event.*;
import com.gallato.model.lib.impl.route.Control;
import com.gallato.stubs.DumpStoredDataProvider;
import com.gallato.subscription.lib.api.*;
import com.gallato.subscription.lib.api.competitor.*;
import com.gallato.subscription.lib.api.control.*;
import com.gallato.subscription.lib.api.event.*;
import com.gallato.subscription.lib.api.race.*;
import com.gallato.subscription.lib.impl.event.MessageData;
import com.gallato.subscription.lib.impl.race.StartStopData;
import com.gallato.util.lib.api.serialize.ISerializable;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class SubscriberTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final ISubscriberFactory FACTORY = SubscriptionLocator.getSusbcriberFactory();
	private static final long T0 = 1714557600000L; // 2024-05-01 10:00:00 UTC
	private final IOService service = new IOService();
	/**
	 * Started inside bridge(), so each test may call bridge() only once; a second Thread.start
	 * would throw.
	 */
	private final Thread thread = new Thread(service::run);
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final UUID e = UUID.randomUUID(), r = UUID.randomUUID(), c = UUID.randomUUID(), k = UUID.randomUUID();

	/**
	 * Holds each subscriber's stop so after() stops them even when an assertion fails first.
	 */
	private final List<Runnable> stops = new ArrayList<Runnable>();

	@After
	public void after() throws Exception {
		for (Runnable stop : stops) {
			stop.run();
		}
		// A short pause after the subscribers stop, before the IO service stops and its thread
		// gets up to five seconds to end.
		Thread.sleep(200);
		service.stop();
		thread.join(5000);
		executor.shutdownNow();
	}

	/** Records what one listener got: minutes after T0 for data, kind:text for messages. */
	static class Rec implements IPositionListener, IPositionSnappedListener, IPositionOffsetListener,
			IControlPointPositionListener, IControlPassingsListener, IControlRouteChangeListener, IRaceMessageListener,
			IRaceCompetitorListener, IRaceStartStopTimesChangeListener, IRacesListener, ICompetitorsListener,
			IControlsListener, IEventMessageListener, IServerTimeListener {
		final List<String> got = new CopyOnWriteArrayList<String>();

		/**
		 * Integer minutes after T0: T0 + 45 min gives "45", T0 - 10 min gives "-10".
		 */
		void t(long time) {
			got.add("" + (time - T0) / 60000);
		}

		public void gotPosition(IRace a, UUID b, long time, double d, double f) { t(time); }
		public void gotPositionSnapped(IRace a, UUID b, long time, double d, double f) { t(time); }
		public void gotPositionOffset(IRace a, UUID b, long time, double d, double f) { t(time); }
		public void gotControlPointPosition(IRace a, UUID b, int i, long time, double d, double f) { t(time); }
		public void gotControlPassing(IRace a, UUID b, UUID d, long time) { t(time); }
		public void gotRouteChange(IRace a, UUID b, UUID d, long time) { t(time); }
		public void gotRaceMessage(IRace a, MessageData m) { got.add(m.getKind() + ":" + m.getText()); }
		public void gotEventMessage(IEvent a, MessageData m) { got.add(m.getKind() + ":" + m.getText()); }
		public void addRaceCompetitor(IRaceCompetitor a) { got.add("add"); }
		public void deleteRaceCompetitor(UUID id) { got.add("del"); }
		public void gotTrackingStartStopTime(IRace a, StartStopData d) { t(d.getStart()); }
		public void gotRaceStartStopTime(IRace a, StartStopData d) { got.add("race"); }
		public void updateRace(IRace a) { got.add("upd " + a.getName()); }
		public void addRace(IRace a) { got.add("add " + a.getName()); }
		public void deleteRace(UUID id) { got.add("del"); }
		public void reloadRace(UUID id) { got.add("reload"); }
		public void abandonRace(UUID id) { got.add("abandon"); }
		public void updateCompetitor(ICompetitor a) { got.add("upd " + a.getName()); }
		public void addCompetitor(ICompetitor a) { got.add("add " + a.getName()); }
		public void deleteCompetitor(UUID id) { got.add("del"); }
		public void updateControl(IControl a) { got.add("upd " + a.getName()); }
		public void addControl(IControl a) { got.add("add " + a.getName()); }
		public void deleteControl(UUID id) { got.add("del"); }
		public void gotServerTime(long time) { got.add("time"); }

		/** Waits for n entries, then returns them sorted. */
		List<String> await(int n) throws InterruptedException {
			// Polls every 20 ms with no limit of its own; the test timeout ends a wait that never
			// completes. The sort is by string, which follows numeric order for the two-digit
			// minutes used here.
			while (got.size() < n) {
				Thread.sleep(20);
			}
			List<String> l = new ArrayList<String>(got);
			Collections.sort(l);
			return l;
		}
	}

	/**
	 * Formats the UTC time the given number of minutes after T0, so date(60) is one hour after it.
	 */
	static String date(int minute) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(T0 + minute * 60000L));
	}

	/**
	 * Two lowercase hex digits per byte, so {0x0f, -1} gives "0fff".
	 */
	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	/**
	 * 40 bytes: the two UUIDs as four big-endian longs, then the double.
	 */
	static byte[] ids(UUID a, UUID b, double x) {
		return ByteBuffer.allocate(40).putLong(a.getMostSignificantBits()).putLong(a.getLeastSignificantBits())
				.putLong(b.getMostSignificantBits()).putLong(b.getLeastSignificantBits()).putDouble(x).array();
	}

	static byte[] ser(ISerializable o) {
		ByteBuffer b = ByteBuffer.allocate(o.getSize());
		o.serialize(b);
		return b.array();
	}

	/** A dump line (replay time at, type, minute, sequence number or object id, event, race or null, payload). */
	static String line(long at, int type, int minute, Object seq, UUID ev, UUID race, byte[] p) {
		// The type is written in hex and the race left out when null; line(0, 18, 10, 1, e, r, p)
		// gives "0 12 2024-05-01 10:10:00 1 <e> <r> <hex of p>".
		return at + " " + Integer.toHexString(type) + " " + date(minute) + " " + seq + " " + ev + (race == null ? "" : " " + race) + " " + hex(p);
	}

	static String msg(long at, Object id, UUID ev, UUID race, int kind, String text, byte[] blob) {
		// Every message line uses type 50 at minute 30; the payload is DataHelper's byte form of
		// kind, text and blob.
		return line(at, 50, 30, id, ev, race, DataHelper.messageToBytes(kind, text, blob));
	}

	URI file(List<String> lines) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), lines);
		return f.toURI();
	}

	/** Serves the stored dump through the bridge on a free loopback port. */
	URI bridge(List<String> stored) throws Exception {
		int port;
		// Binds port 0 to get a free port number, then closes the socket so the bridge can bind
		// it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		new StoredDataTcpBridge(service, port, 8, 0, new DumpStoredDataProvider(new File(file(stored))), executor).start_accept();
		thread.start();
		return new URI("tcp://127.0.0.1:" + port);
	}

	/**
	 * Parameter file for a race of event e whose tracking window runs from minute 0 to minute 60.
	 */
	URI params(UUID race, String name, URI live, URI stored) throws Exception {
		return file(Arrays.asList("EventID:" + e, "EventName:Ev", "RaceID:" + race, "RaceName:" + name,
				"RaceTrackingStartTime:" + date(0), "RaceTrackingEndTime:" + date(60), "live-uri:" + live, "stored-uri:" + stored));
	}

	static void awaitThreadsEnd() throws InterruptedException {
		// Checks every thread every 20 ms until none named "Subscriber for..." or "Send messages"
		// remains, showing that stop() ended the worker threads.
		for (boolean alive = true; alive; Thread.sleep(20)) {
			alive = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				alive |= t.getName().startsWith("Subscriber for") || t.getName().equals("Send messages");
			}
		}
	}

	@Test(timeout = 30000)
	public void raceSubscriberDeliversStoredAndLiveDataUntilUnsubscribed() throws Exception {
		// Only the first four types go into the stored dump; all six appear in the live dump.
		int[] types = { 18, 19, 22, 20, 34, 35 };
		List<String> stored = new ArrayList<String>(), live = new ArrayList<String>(Arrays.asList("0 connected"));
		for (int t = 0; t < 4; t++) {
			// Minute -10 lies before the tracking window, so no listener expects it; 10 and 45 lie
			// inside it.
			for (int m : new int[] { -10, 10, 45 }) {
				stored.add(line(0, types[t], m, m + 20, e, t == 3 ? null : r, ids(c, k, 0)));
			}
		}
		stored.add(msg(0, c, e, r, 1, "kept", null));
		stored.add(msg(0, k, e, r, 41, "not for the latest path", null));
		URI storedUri = bridge(stored);
		for (int b = 0; b < 2; b++) {
			// Two live blocks at replay times 1000 and 201000; the count checks after the
			// unsubscribe calls rely on the second block (minute 40, start minute 6, text "late")
			// arriving after them.
			long at = 1000 + 200000 * b;
			live.add(line(at, 21, 0, b, e, null, new byte[0])); // the replay waits after this line
			for (int t : types) {
				live.add(line(at, t, 30 + 10 * b, 100 + b, e, t == 20 ? null : r, ids(c, k, 0)));
			}
			Race moved = new Race(r, "R1");
			// Tracking start moves to minute 5 in the first block and minute 6 in the second;
			// listener 8 expects only the 5.
			moved.setTrackingStartTime(T0 + 60000 * (5 + b));
			live.add(msg(at, r, e, null, 10, null, ser(moved)));
			live.add(msg(at, c, e, r, 41, "gone", null));
			live.add(msg(at, c, e, r, 1, b == 0 ? "live" : "late", null));
		}
		URI liveUri = file(live), params = params(r, "R1", liveUri, storedUri);

		IRaceSubscriber rs = FACTORY.createRaceSubscriber(params), ranged = FACTORY.createRaceSubscriber(params, liveUri, storedUri);
		stops.addAll(Arrays.asList(rs::stop, ranged::stop));
		Rec[] l = new Rec[12];
		for (int i = 0; i < l.length; i++) {
			l[i] = new Rec();
		}
		rs.subscribePositions(l[0]);
		rs.subscribePositionsSnapped(l[1]);
		rs.subscribePositionsOffset(l[2]);
		rs.subscribeControlPositions(l[3]);
		rs.subscribeControlPassings(l[4]);
		rs.subscribeRouteChanges(l[5]);
		rs.subscribeRaceMessages(l[6]);
		rs.subscribeRaceCompetitor(l[7]);
		rs.subscribeRaceTimesChanges(l[8]);
		rs.subscribeRaceMessages(l[9]);
		rs.subscribePositions(l[11]); // a second listener of one kind shares the live data
		ranged.subscribePositions(l[10], T0 + 40 * 60000, T0 + 50 * 60000);
		rs.start();
		ranged.start();
		// Listeners 0-3 and 11 get stored minutes 10 and 45 plus live minute 30; listeners 4 and 5
		// get only minute 30, as their types appear only in the live dump.
		List<String> data = Arrays.asList("10", "30", "45");
		for (int i : new int[] { 0, 1, 2, 3, 11 }) {
			assertEquals(data, l[i].await(3));
		}
		assertEquals(Arrays.asList("30"), l[4].await(1));
		assertEquals(Arrays.asList("30"), l[5].await(1));
		// Only the kind 1 messages reach race message listeners here; the kind 41 ones never show.
		assertEquals(Arrays.asList("1:kept", "1:live"), l[6].await(2));
		assertEquals(Arrays.asList("del"), l[7].await(1));
		assertEquals(Arrays.asList("5"), l[8].await(1));
		// The ranged subscription for minutes 40 to 50 gets 45 and never the stored 10.
		assertTrue(l[10].await(2).contains("45") && !l[10].got.contains("10"));
		rs.unsubscribePositions(l[0]);
		rs.unsubscribePositionsSnapped(l[1]);
		rs.unsubscribePositionsOffset(l[2]);
		rs.unsubscribeControlPositions(l[3]);
		rs.unsubscribeControlPassings(l[4]);
		rs.unsubscribeRouteChanges(l[5]);
		rs.unsubscribeRaceMessages(l[6]);
		rs.unsubscribeRaceCompetitor(l[7]);
		rs.unsubscribeRaceTimesChanges(l[8]);
		// Listeners 9 and 11 stayed subscribed, so they also get the second block's "late" message
		// and minute 40.
		assertEquals(Arrays.asList("1:kept", "1:late", "1:live"), l[9].await(3));
		assertEquals(Arrays.asList("10", "30", "40", "45"), l[11].await(4));
		// The unsubscribed listeners got nothing more: 3 entries for listeners 0-3, 2 for listener
		// 6, 1 for the others.
		for (int i = 0; i < 9; i++) {
			assertEquals(i < 4 ? 3 : i == 6 ? 2 : 1, l[i].got.size());
		}
		rs.stop();
		ranged.stop();
		awaitThreadsEnd();
		try {
			// A parameter file that does not exist makes subscriber creation fail.
			FACTORY.createRaceSubscriber(new File(tmp.getRoot(), "none.txt").toURI());
			fail();
		} catch (SubscriberInitializationException x) {
		}
	}

	@Test(timeout = 30000)
	public void eventSubscriberUpdatesModelListenersAndRaceSubscribers() throws Exception {
		UUID a = r, b = UUID.randomUUID(), added = UUID.randomUUID();
		// Stored data: race a at minutes 10 and 75, race b at 10, and an event message with no
		// race.
		URI storedUri = bridge(Arrays.asList(line(0, 18, 10, 1, e, a, ids(c, k, 0)), line(0, 18, 75, 2, e, a, ids(c, k, 0)),
				line(0, 18, 10, 1, e, b, ids(c, k, 0)), msg(0, k, e, null, 0, "old", null)));
		URI raceDump = file(Arrays.asList("0 connected", line(0, 18, 35, 9, e, a, ids(c, k, 0)),
				line(0, 18, 35, 9, e, b, ids(c, k, 0)), msg(0, c, e, b, 1, "end", null)));
		// Empty until written below; both parameter files name it as live URI, and it is filled
		// before the event subscriber starts.
		URI eventDump = tmp.newFile().toURI();
		IRace raceA = ModelLocator.getEventFactory().createRace(params(a, "A", eventDump, storedUri));
		IRace raceB = ModelLocator.getEventFactory().createRace(params(b, "B", eventDump, storedUri));
		IEvent event = raceA.getEvent();
		// A copy of race A through its byte form, with the tracking window moved to minutes 30-90.
		Race moved = new Race(ByteBuffer.wrap(ser(raceA)));
		moved.setTrackingStartTime(T0 + 30 * 60000);
		moved.setTrackingEndTime(T0 + 90 * 60000);
		Competitor ann = new Competitor(c, "Ann", "Lee", "AL");
		ann.setCompetitorClass(new CompetitorClass(k, "Laser", null));
		ann.setTeam(new Team(k, "Blue"));
		// The event dump adds race C, updates A with the moved copy, removes B, adds a competitor
		// and control Top, then removes control k, as the listener and model assertions below
		// confirm.
		Files.write(new File(eventDump).toPath(), Arrays.asList("0 connected", msg(0, added, e, null, 11, null, ser(new Race(added, "C"))),
				msg(0, a, e, null, 10, null, ser(moved)), msg(0, b, e, null, 12, null, null),
				msg(0, c, e, null, 21, null, ser(ann)),
				msg(0, k, e, null, 31, null, ser(new Control(k, "Top", "T"))), msg(0, k, e, null, 32, null, null)));

		IRaceSubscriber rsA = FACTORY.createRaceSubscriber(raceA, raceDump, storedUri);
		IRaceSubscriber rsB = FACTORY.createRaceSubscriber(raceB, raceDump, storedUri);
		IEventSubscriber es = FACTORY.createEventSubscriber(event);
		stops.addAll(Arrays.asList(rsA::stop, rsB::stop, es::stop));
		Rec[] l = new Rec[8];
		for (int i = 0; i < l.length; i++) {
			l[i] = new Rec();
		}
		rsA.subscribePositions(l[0]);
		rsB.subscribePositions(l[1]);
		rsB.subscribeRaceMessages(l[2]);
		es.subscribeRaces(l[3]);
		es.subscribeCompetitors(l[4]);
		es.subscribeControls(l[5]);
		es.subscribeEventMessages(l[6]);
		es.subscribeServerTime(l[7]);
		rsA.start();
		// Before the event update A's window is minutes 0-60, so stored minute 75 is left out.
		assertEquals(Arrays.asList("10", "35"), l[0].await(2));
		es.start();
		assertEquals(Arrays.asList("0:LIVE STOP", "0:old"), l[6].await(2));
		assertEquals(Arrays.asList("add C", "del", "upd A"), l[3].await(3));
		assertEquals(Arrays.asList("add Ann Lee"), l[4].await(1));
		assertEquals(Arrays.asList("add Top", "del"), l[5].await(2));
		assertEquals(Arrays.asList("time"), l[7].await(1));
		assertNotNull(event.getRace(added));
		assertNull(event.getRace(b));
		assertEquals("Ann Lee", event.getCompetitor(c).getName());
		assertNull(event.getControl(k));
		// The update message replaced A's tracking start in the model.
		assertEquals(T0 + 30 * 60000, raceA.getTrackingStartTime());
		es.stop();

		// A's positions follow the new window, stored ones too; B, started after its deletion, gets none
		rsB.start();
		assertEquals(Arrays.asList("10", "35", "75"), l[0].await(3));
		assertEquals(Arrays.asList("1:end"), l[2].await(1));
		assertEquals(0, l[1].got.size());
		rsA.stop();
		rsB.stop();
		awaitThreadsEnd();
	}
}
