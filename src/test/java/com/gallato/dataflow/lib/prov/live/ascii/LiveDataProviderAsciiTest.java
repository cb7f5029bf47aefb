/*
 * Replays a text dump file through the default factory's live provider on an IOService thread and
 * checks what subscribers and connection listeners receive. Each dump line starts with a number
 * and then either a connection event or a record whose fields are a type, a date and time, a
 * sequence number or object id, the event, an optional race and hex data. The expected counts show
 * that only records between "connected" and "disconnected" with the right field count are
 * delivered. A second test checks which URIs the factory rejects or refuses.
 */
package com.gallato.dataflow.lib.prov.live.ascii;

import static org.junit.Assert.*;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.data.*;
import com.gallato.dataflow.lib.api.live.*;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.impl.DefaultDataProviderFactory;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class LiveDataProviderAsciiTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final IOService service = new IOService();
	/**
	 * The service runs on this thread, which each test starts itself.
	 */
	private final Thread thread = new Thread(service::run);

	@After
	public void stop() throws Exception {
		// join also returns at once for a thread that was never started, as in creationErrors.
		service.stop();
		thread.join(5000);
	}

	/**
	 * Writes each byte as two lowercase hex digits, so the bytes from DataHelper.messageToBytes
	 * can be written into a dump line.
	 */
	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	/** Collects the decoded data of one descriptor. */
	private static ILiveDataListener collect(final List<IData> into, final CountDownLatch end) {
		// Only an item that is already decoded as a DataOnlineMessage releases the latch; in the
		// replay that is the final stop message, so the latch waits for the end of the dump.
		return data -> {
			IData d = DataHelper.bytesToData(data);
			into.add(d);
			if (d instanceof DataOnlineMessage) {
				end.countDown();
			}
		};
	}

	@Test(timeout = 10000)
	public void replaysDumpToSubscribersAndListeners() throws Exception {
		UUID event = UUID.randomUUID(), race = UUID.randomUUID(), obj = UUID.randomUUID();
		String day = "2024-05-01 ";
		File dump = tmp.newFile("dump.txt");
		// The 1000 record comes before "connected", the 1150 record has an extra field and the
		// 1500 record comes after "disconnected", so the only position expected is the 1100
		// record.
		Files.write(dump.toPath(), Arrays.asList(
			"1000 12 " + day + "10:00:00 1 " + event + " " + race + " 0a",
			"1000 connected",
			"1100 12 " + day + "10:00:01 5 " + event + " " + race + " 0102",
			"1150 12 " + day + "10:00:01 6 " + event + " " + race + " 03 ff",
			"1200 15 " + day + "10:00:02 7 " + event + " " + hex(DataHelper.messageToBytes(1, "hello", null)),
			"1250 12 " + day + "10:00:02 8 " + event + " 0405",
			"1300 32 " + day + "10:00:03 " + obj + " " + event + " " + hex(DataHelper.messageToBytes(11, "race added", new byte[] { 9 })),
			"1400 disconnected",
			"1500 12 " + day + "10:00:05 9 " + event + " " + race + " 0a"), java.nio.charset.StandardCharsets.UTF_8);

		// A file URI yields a provider that replays the file.
		ILiveDataProvider live = new DefaultDataProviderFactory().createLiveDataProvider(dump.toURI(), service, "g", "id");
		final List<String> connection = new CopyOnWriteArrayList<String>();
		live.addConnectionListener(new IConnectionListener() {
			public void connected() {
				connection.add("connected");
			}

			public void disconnected() {
				connection.add("disconnected");
			}
		});
		CountDownLatch end = new CountDownLatch(1);
		List<IData> positions = new CopyOnWriteArrayList<IData>(), messages = new CopyOnWriteArrayList<IData>(), online = new CopyOnWriteArrayList<IData>();
		// All subscriptions and the connection listener are registered before the service thread
		// starts.
		live.subscribe(new TypeDescriptor(event, race, 18), collect(positions, end));
		live.subscribe(new TypeDescriptor(event, 21), collect(messages, end));
		live.subscribe(new TypeDescriptor(event, 50), collect(online, end));
		thread.start();
		assertTrue(end.await(5, TimeUnit.SECONDS));

		assertEquals(Arrays.asList("connected", "disconnected"), connection);
		// only the race line of the right field count while connected; the event-only line of type 18 has no subscriber
		assertEquals(1, positions.size());
		DataSequenceTimeBytes p = (DataSequenceTimeBytes) positions.get(0);
		assertEquals(5, p.getSequenceNumber());
		// This is the UTC time on the 1100 record, in epoch milliseconds.
		assertEquals(1714557601000L, p.getTime());
		assertArrayEquals(new byte[] { 1, 2 }, p.getBytes());

		// The raw sequence item is wrapped to decode the kind, text and blob written by
		// messageToBytes; the null blob comes back as null.
		DataSequenceMessage m = new DataSequenceMessage((DataSequenceTimeBytes) messages.get(0));
		assertEquals(1, messages.size());
		assertEquals(1, m.getKind());
		assertEquals("hello", m.getText());
		assertNull(m.getBlob());

		assertEquals(2, online.size());
		// The first online item arrives as raw DataLatestBytes and is decoded by wrapping it,
		// while the second is already a DataOnlineMessage.
		DataOnlineMessage o = new DataOnlineMessage((DataLatestBytes) online.get(0));
		assertEquals(obj, o.getObjectId());
		assertEquals(11, o.getKind());
		assertEquals("race added", o.getText());
		assertArrayEquals(new byte[] { 9 }, o.getBlob());
		DataOnlineMessage stop = (DataOnlineMessage) online.get(1);
		assertEquals(0, stop.getKind());
		assertEquals("LIVE STOP", stop.getText());

		final long[] time = new long[1];
		// The callback writes into an array because a lambda can only capture effectively final
		// locals; the time only has to be within 5 seconds of the wall clock.
		live.getTimeOfServer((t, x) -> time[0] = t);
		assertTrue(Math.abs(time[0] - System.currentTimeMillis()) < 5000);
	}

	@Test
	public void creationErrors() throws Exception {
		DefaultDataProviderFactory factory = new DefaultDataProviderFactory();
		try {
			// A file URI that points to no file throws instead of returning a provider.
			factory.createLiveDataProvider(new File(tmp.getRoot(), "missing.txt").toURI(), service, "g", "id");
			fail();
		} catch (ProviderCreationException expected) {
		}
		// Neither the live factory with an http URI nor the stored factory with a file URI gives a
		// provider; both return null.
		assertNull(factory.createLiveDataProvider(new URI("http://localhost/dump"), service, "g", "id"));
		assertNull(factory.createStoredDataProvider(new URI("file:/tmp/x"), service));
	}
}
