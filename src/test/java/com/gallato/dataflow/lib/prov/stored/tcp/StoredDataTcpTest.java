/*
 * Runs a StoredDataTcpBridge over a dump-backed stored provider and queries it through the TCP
 * clients that the default factory builds from tcp URIs. The bridge and the clients share one
 * IOService thread, and the provider calls run on a cached executor. The tests check the query
 * results, the bridge's connection and request limits, the older fixed-size request form, matching
 * answers by reference number, and the error results when no server is listening or a server
 * closes the connection.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import static org.junit.Assert.*;

import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.protocol.GallaToDefaultConfiguration;
import com.gallato.asio.lib.api.protocol.SignIn;
import com.gallato.asio.lib.api.record.RecordReader;
import com.gallato.asio.lib.api.record.RecordWriter;
import com.gallato.dataflow.lib.api.data.DataLatestMessage;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.*;
import com.gallato.dataflow.lib.impl.DefaultDataProviderFactory;
import com.gallato.stubs.DumpStoredDataProvider;
import com.gallato.util.lib.api.IntIntervals;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class StoredDataTcpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final IOService service = new IOService();
	private final Thread thread = new Thread(service::run);
	/**
	 * Blocking test calls and the bridge's provider calls run on this pool; shutdownNow in stop
	 * interrupts any that are still waiting.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final UUID event = UUID.randomUUID(), race = UUID.randomUUID(), a = UUID.randomUUID(), b = UUID.randomUUID();
	private final TypeDescriptor positions = new TypeDescriptor(event, race, 18), online = new TypeDescriptor(event, 50);
	private static final long T0 = 1714557600000L; // 2024-05-01 10:00:00 UTC

	@After
	public void stop() throws Exception {
		Thread.sleep(200); // clients close their idle connections
		service.stop();
		thread.join(5000);
		executor.shutdownNow();
	}

	private File dump() throws IOException {
		List<String> lines = new ArrayList<String>();
		for (int i = 1; i <= 5; i++) {
			// Line i holds sequence i, the time T0 + (i - 1) seconds and the single data byte i;
			// for example, i = 3 gives sequence 3 at T0 + 2000 with byte 3, as the
			// storedDataOverTcp test expects.
			lines.add("1 12 2024-05-01 10:00:0" + (i - 1) + " " + i + " " + event + " " + race + " 0" + i);
		}
		lines.add("2 32 2024-05-01 10:00:00 " + a + " " + event + " 0000000b000000026131ffffffff");
		lines.add("2 32 2024-05-01 10:00:01 " + b + " " + event + " 0000000b0000000162ffffffff");
		lines.add("2 32 2024-05-01 10:00:02 " + a + " " + event + " 0000000a000000026132ffffffff");
		// The dump's only type-15 line has sequence number 7, the first value that the old-form
		// requests expect.
		lines.add("3 15 2024-05-01 10:00:00 7 " + event + " 00000001ffffffffffffffff");
		File f = tmp.newFile();
		Files.write(f.toPath(), lines, java.nio.charset.StandardCharsets.UTF_8);
		return f;
	}

	private static int freePort() throws IOException {
		// Binding port 0 lets the system pick a port, which is closed again so the bridge or a
		// client can use its number.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private IStoredDataProvider client(int port) throws Exception {
		return new DefaultDataProviderFactory().createStoredDataProvider(new URI("tcp://127.0.0.1:" + port), service);
	}

	private StoredDataTcpBridge bridge(int port, int connections, int requests, IStoredDataProvider provider) {
		// The two counts are passed as the bridge's connection and request limits.
		StoredDataTcpBridge bridge = new StoredDataTcpBridge(service, port, connections, requests, provider, executor);
		// Accepting starts before the service thread runs, so connections are handled as soon as
		// it starts.
		bridge.start_accept();
		return bridge;
	}

	@Test(timeout = 20000)
	public void storedDataOverTcp() throws Exception {
		int port = freePort();
		bridge(port, 4, 0, new DumpStoredDataProvider(dump()));
		thread.start();
		IStoredDataProvider c = client(port);

		// Both ends are inclusive: sequence 2 is at T0 + 1000 and sequence 4 at T0 + 3000.
		SequenceNumberResult n = c.getSequenceInterval(positions, T0 + 1000, T0 + 3000);
		assertEquals(2, n.getFirst());
		assertEquals(4, n.getLast());
		IntIntervals iv = new IntIntervals();
		iv.add(n.getFirst(), n.getLast());
		// The last argument caps the answer at 2 items starting from the interval's first value,
		// so the items are sequences 2 and 3.
		SequenceDataResult d = c.getSequenceData(positions, iv, 2);
		assertEquals(2, d.getData().size());
		assertEquals(3, d.getData().get(1).getSequenceNumber());
		assertEquals(T0 + 2000, d.getData().get(1).getTime());
		assertArrayEquals(new byte[] { 3 }, d.getData().get(1).getBytes());
		LatestDataResult l = c.getLatestData(online);
		// The dump has three online lines for two objects, and two items come back; the first
		// carries the later line of object a, with its timestamp T0 + 2000.
		assertEquals(2, l.getData().size());
		DataLatestMessage m = new DataLatestMessage(l.getData().get(0));
		assertEquals("a2", m.getText());
		assertEquals(10, m.getKind());
		assertEquals(T0 + 2000, m.getTimestamp());
		// After the three queries above, the status ends with 3 when true is passed and with 0
		// when false is passed.
		assertTrue(c.getRequestStatus(true).endsWith(" 3"));
		assertTrue(c.getRequestStatus(false).endsWith(" 0"));

		// nothing listening: an error result, no hang
		assertTrue(client(freePort()).getLatestData(online).isError());
	}

	@Test(timeout = 30000)
	public void bridgeServesWithinLimits() throws Exception {
		final CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
		IStoredDataProvider provider = new DumpStoredDataProvider(dump()) {
			@Override
			public LatestDataResult getLatestData(TypeDescriptor d) {
				entered.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				return super.getLatestData(d);
			}

			@Override
			public SequenceNumberResult getSequenceInterval(TypeDescriptor d, long from, long to) {
				try {
					// Because each sequence query takes 100 ms, the queries overlap.
					Thread.sleep(100); // concurrent requests are answered together
				} catch (InterruptedException e) {
				}
				return super.getSequenceInterval(d, from, to);
			}
		};
		int port = freePort();
		// The limits are one connection and two requests.
		StoredDataTcpBridge bridge = bridge(port, 1, 2, provider);
		thread.start();
		final IStoredDataProvider first = client(port), second = client(port), third = client(port);
		Future<LatestDataResult> blocked = executor.submit(() -> first.getLatestData(online));
		assertTrue(entered.await(5, TimeUnit.SECONDS));
		// at the connection limit the second client is not served
		Future<SequenceNumberResult> waiting = executor.submit(() -> second.getSequenceInterval(positions, T0, T0 + 9000));
		// The second client's request must still be unanswered 300 ms after it is sent, while the
		// first client holds the only connection.
		Thread.sleep(300);
		assertFalse(waiting.isDone());
		release.countDown();
		assertEquals(2, blocked.get().getData().size());
		// The range T0 to T0 + 9000 covers all five position lines, so the last value is 5.
		assertEquals(5, waiting.get().getLast());

		// request limit 2: the third client reconnects for the requests still queued
		List<Future<SequenceNumberResult>> many = new ArrayList<Future<SequenceNumberResult>>();
		for (int i = 0; i < 5; i++) {
			// Each query ends at T0 + 1000 * i, which covers sequences 1 to i + 1; for example, i
			// = 2 reaches T0 + 2000, so the last value is 3.
			final long to = T0 + 1000 * i;
			many.add(executor.submit(() -> third.getSequenceInterval(positions, T0, to)));
		}
		for (int i = 0; i < 5; i++) {
			assertEquals(i + 1, many.get(i).get().getLast());
		}

		// the old 46-byte request form
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			// The socket signs in first; the reply's second int is the record's length including
			// the 8 header bytes, so the rest of the reply is skipped.
			out.write(RecordWriter.allocate_and_encode(new SignIn("t", "t", 1, GallaToDefaultConfiguration.DEFAULT_KEEPALIVE)).array());
			in.readInt();
			in.readFully(new byte[in.readInt() - 8]);
			// The length field says 46 bytes and the type is 21; the first copy uses reference 9.
			ByteBuffer old = ByteBuffer.allocate(46).putInt(StoredDataProviderTCP.idGetSequenceNumberMix | 9).putInt(46);
			old.putLong(event.getMostSignificantBits()).putLong(event.getLeastSignificantBits()).putInt(21).putLong(T0).putLong(T0 + 9000);
			out.write(old.array());
			for (int ref = 10; ref < 15; ref++) {
				// Only the first int is rewritten, so the same query is sent five more times under
				// references 10 to 14.
				out.write(old.putInt(0, StoredDataProviderTCP.idGetSequenceNumberMix | ref).array());
			}
			Thread.sleep(50);
			service.add_custom_callback(() -> { // all six answers are queued before any is written
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			});
			int refs = 0;
			for (int i = 0; i < 2; i++) {
				PutSequenceNumber put = (PutSequenceNumber) RecordReader.read(in, new StoredRecordFactory());
				// Each answer sets the bit of its reference, so the final check proves there were
				// two distinct answers with references from 9 to 14, the bits covered by 63 << 9.
				refs |= 1 << put.getRefNum();
				assertEquals(7, put.getValue().getFirst());
			}
			assertTrue(Integer.bitCount(refs) == 2 && (refs & ~(63 << 9)) == 0);
			assertEquals(-1, in.read()); // closed after the request limit, later requests unanswered
		}

		bridge.stopAccepts();
		assertTrue(client(port).getSequenceInterval(positions, T0, T0).isError());
	}

	@Test(timeout = 20000)
	public void answersMatchedByReferenceAndFailedOnClose() throws Exception {
		IStoredDataProvider provider = new DumpStoredDataProvider(dump()) {
			@Override
			public SequenceNumberResult getSequenceInterval(TypeDescriptor d, long from, long to) {
				try {
					// Delaying the first query lets the later latest-data request on the same
					// client be answered first, so the answers have to be matched by reference
					// rather than by order.
					Thread.sleep(300); // answered after the later request
				} catch (InterruptedException e) {
				}
				return super.getSequenceInterval(d, from, to);
			}
		};
		int port = freePort();
		bridge(port, 4, 0, provider);
		// This plain server socket stands in for a bridge that never answers a request.
		final ServerSocket closer = new ServerSocket(0);
		thread.start();
		final IStoredDataProvider c = client(port);
		Future<SequenceNumberResult> slow = executor.submit(() -> c.getSequenceInterval(positions, T0, T0 + 1000));
		Thread.sleep(50);
		assertEquals(2, c.getLatestData(online).getData().size());
		assertEquals(2, slow.get().getLast());

		// a server that closes after reading the request fails it
		executor.submit(() -> {
			try (Socket s = closer.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				in.readInt();
				in.readFully(new byte[in.readInt() - 8]);
				// It answers the client's sign-in record with one of its own, then reads a single
				// request and closes the socket without replying.
				s.getOutputStream().write(RecordWriter.allocate_and_encode(new SignIn("x", "x", 0, GallaToDefaultConfiguration.DEFAULT_KEEPALIVE)).array());
				in.readInt();
				in.readFully(new byte[in.readInt() - 8]);
			}
			// Returning a value makes the lambda a Callable, which may throw the socket's
			// IOException.
			return closer;
		});
		// The pending request ends as an error result when the connection closes.
		assertTrue(client(closer.getLocalPort()).getLatestData(online).isError());
		closer.close();
	}
}
