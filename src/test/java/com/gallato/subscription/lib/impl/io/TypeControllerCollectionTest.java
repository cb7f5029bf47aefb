/*
 * Exercises TypeControllerCollection with fake live and stored providers built as dynamic proxies.
 * Stored reading covers both types in turn with cumulative progress, and its end callback queues a
 * STORED_STOPPED message. Live data reaches handlers only between startLive and stopLive. Once
 * both are stopped, stored reading can start again and replays the same items. Handlers write to
 * one thread-safe list that await polls, because messages are handled off the test thread.
 */
package com.gallato.subscription.lib.impl.io;

import static org.junit.Assert.*;

import com.gallato.dataflow.lib.api.data.DataHelper;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.live.ILiveDataListener;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.*;
import com.gallato.subscription.lib.impl.io.IUserMessage.UserMessageType;
import com.gallato.util.lib.api.IntIntervals;

import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import org.junit.Test;

public class TypeControllerCollectionTest {

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> c, BiFunction<String, Object[], Object> f) {
		// Every call on the proxy goes to f with the method name and arguments, and f's return
		// value becomes the call's result.
		return (T) Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] { c }, (p, m, a) -> f.apply(m.getName(), a));
	}

	static void await(List<String> l, int n) throws InterruptedException {
		while (l.size() < n) {
			Thread.sleep(10);
		}
		// The extra pause gives any entry that should not arrive time to show up before the caller
		// asserts the whole list.
		Thread.sleep(100);
	}

	@Test(timeout = 10000)
	public void storedDataPrecedesItsStopLiveOnlyWhileRunningProgressSummed() throws Exception {
		final List<String> got = new CopyOnWriteArrayList<String>(), progress = new ArrayList<String>();
		final ILiveDataListener[] live = new ILiveDataListener[2];
		ILiveDataProvider liveProvider = proxy(ILiveDataProvider.class, (m, a) -> {
			if (m.equals("subscribe")) {
				// Keeps each live listener at index type minus 18, so index 0 is type 18 and index
				// 1 is type 19.
				live[((TypeDescriptor) a[0]).getType() - 18] = (ILiveDataListener) a[1];
			}
			return null;
		});
		// 3 items of type 18 and 4 of type 19, one item per page
		IStoredDataProvider stored = proxy(IStoredDataProvider.class, (m, a) -> {
			if (m.equals("getSequenceInterval")) {
				// The interval runs from 1 to type minus 15, which is 1 to 3 for type 18 and 1 to
				// 4 for type 19.
				return new SequenceNumberResult(1, ((TypeDescriptor) a[0]).getType() - 15);
			}
			// Each page returns a single item numbered by the first requested sequence number,
			// with time 0 and no payload.
			int first = ((IntIntervals) a[1]).getFirst(0);
			return new SequenceDataResult(Arrays.asList(new DataSequenceTimeBytes(first, 0, null)));
		});
		final TypeControllerCollection[] tcc = new TypeControllerCollection[1];
		// Runnable::run makes the executor run tasks on the calling thread; the one-element array
		// lets the progress callback reach the collection built here.
		tcc[0] = new TypeControllerCollection(liveProvider, stored, Runnable::run, new IStoredDataProgress() {
			public void progress(long n, long d) {
				progress.add(n + "/" + d);
			}

			public void begin() {
				progress.add("begin");
			}

			public void end() {
				progress.add("end");
				// Because this is queued from end, "stopped" lands after all seven stored items.
				tcc[0].sendMessage(new UserMessage(UserMessageType.STORED_STOPPED, () -> got.add("stopped")));
			}

			public void error(String msg) {
				progress.add(msg);
			}
		});
		for (final int type : new int[] { 18, 19 }) {
			tcc[0].add(new SequenceDataController(new TypeDescriptor(UUID.randomUUID(), type),
					(d, isLive) -> got.add(type + (isLive ? " live " : " ") + d.getSequenceNumber()), 0, 1));
		}
		tcc[0].startLive();
		tcc[0].startStored();
		// The denominator grows from 3 to 7 once the type 19 interval is known, while the
		// numerator counts items of both types.
		assertEquals(Arrays.asList("begin", "1/3", "2/3", "3/3", "4/7", "5/7", "6/7", "7/7", "end"), progress);
		await(got, 8);
		assertEquals(Arrays.asList("18 1", "18 2", "18 3", "19 1", "19 2", "19 3", "19 4", "stopped"), got);

		// Live item 9 for type 19 arrives while live is running, so its handler tags it as live.
		live[1].liveData(DataHelper.dataToBytes(new DataSequenceTimeBytes(9, 0, null)));
		// A STORED message sent after STORED_STOPPED must not run; its text never appears in the
		// list.
		tcc[0].sendMessage(new UserMessage(UserMessageType.STORED, () -> got.add("stored after stop")));
		await(got, 9);
		tcc[0].stopLive();
		tcc[0].sendMessage(new UserMessage(UserMessageType.LIVE_STOPPED, () -> got.add("live stopped")));
		// This type 18 item is sent after stopLive, so it must not reach its handler.
		live[0].liveData(DataHelper.dataToBytes(new DataSequenceTimeBytes(10, 0, null)));
		await(got, 10);
		assertEquals(Arrays.asList("19 live 9", "live stopped"), got.subList(8, got.size()));

		// both stopped, so the message thread has ended: stored data starts again all the same
		tcc[0].stopStored();
		tcc[0].startStored();
		await(got, 18);
		// Entries 10 to 17 repeat entries 0 to 7, so the second stored run yields the same eight
		// lines, "stopped" included.
		assertEquals(got.subList(0, 8), got.subList(10, got.size()));
	}
}
