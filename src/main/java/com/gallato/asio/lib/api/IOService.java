package com.gallato.asio.lib.api;

import com.gallato.util.lib.api.autolog.Logger;

import java.util.ArrayDeque;
import java.util.PriorityQueue;

/** A single-threaded event loop: run() executes posted work and due timers, in FIFO order, until stop(). */
public class IOService {

	private static final Logger logger = Logger.getLogger(IOService.class);

	private final ArrayDeque<IHandleCustomCallback> queue = new ArrayDeque<IHandleCustomCallback>();
	private final PriorityQueue<Timer> timers = new PriorityQueue<Timer>(11, (a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Long.compare(a.order, b.order));
	private boolean stopped = false;
	private long timerCount = 0;

	/** Posts work to run on the service's thread; callable from any thread. */
	public synchronized void add_custom_callback(IHandleCustomCallback cb) {
		queue.add(cb);
		notifyAll();
	}

	/** Runs posted work on the calling thread until stop() (or an interrupt). */
	public void run() {
		while (true) {
			IHandleCustomCallback cb;
			synchronized (this) {
				while (true) {
					if (stopped) {
						return;
					}
					long now = System.nanoTime();
					while (!timers.isEmpty() && timers.peek().due - now <= 0) {
						queue.add(timers.poll()::fire);
					}
					cb = queue.poll();
					if (cb != null) {
						break;
					}
					try {
						if (timers.isEmpty()) {
							wait();
						} else {
							wait((timers.peek().due - now) / 1000000L + 1);
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
			try {
				cb.handle_custom_callback();
			} catch (RuntimeException e) {
				logger.error("Callback failed", e);
			}
		}
	}

	/** Makes run() return after the work in hand; callable from any thread. */
	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}

	synchronized Timer schedule(long millis, IHandleTimeout handler) {
		Timer t = new Timer(this, System.nanoTime() + millis * 1000000L, timerCount++, handler);
		timers.add(t);
		notifyAll();
		return t;
	}

	synchronized void cancel(Timer t) {
		if (!t.ran && !t.cancelled) {
			t.cancelled = true;
			if (timers.remove(t)) {
				add_custom_callback(t::fire);
			}
		}
	}
}
