/*
 * Runs an IOService on its own thread and checks, from the order in which handlers add to a shared
 * list, how posted work, due timers and cancelled timers are dispatched.
 */
package com.gallato.asio.lib.api;

import static org.junit.Assert.assertEquals;

import com.gallato.util.lib.api.Duration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The Class IOServiceTest. */
public class IOServiceTest {

	/**
	 * All timers in this test are given in milliseconds.
	 */
	private static Duration ms(long n) {
		return new Duration(n, Duration.Unit.MILLISECONDS);
	}

	/** Posted work runs in FIFO order; a due timer runs behind work already queued; a cancelled timer gets a non-OK error, even when already due. */
	@Test(timeout = 5000)
	public void ordersWorkAndCancelsTimers() throws Exception {
		final IOService service = new IOService();
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch done = new CountDownLatch(1);
		// Timers and work are set up from inside a posted callback, so they are queued from the
		// service's own thread once it runs.
		service.add_custom_callback(() -> {
			Asio.waitFromNowOnce(service, ms(0), e -> seen.add("due " + e.isOK()));
			final Timer late = Asio.waitFromNowOnce(service, ms(10000), e -> seen.add("late " + e.isOK()));
			final Timer due = Asio.waitFromNowOnce(service, ms(0), e -> seen.add("cancelled " + e.isOK()));
			for (int i = 0; i < 3; i++) {
				final int n = i;
				service.add_custom_callback(() -> seen.add("work " + n));
			}
			service.add_custom_callback(() -> {
				due.cancel();
				// late is cancelled twice, and the expected list holds one "late" entry, so the
				// second cancel must not call the handler again.
				late.cancel();
				late.cancel();
				// The countdown is posted after both cancels, so it queues behind the work that is
				// already waiting.
				service.add_custom_callback(done::countDown);
			});
		});
		Thread thread = new Thread(service::run);
		thread.start();
		// If the latch never fires, the wait gives up after 4 seconds, and the list is still
		// checked after the service stops.
		done.await(4, TimeUnit.SECONDS);
		service.stop();
		thread.join(1000);
		assertEquals("[work 0, work 1, work 2, due true, cancelled false, late false]", seen.toString());
	}
}
