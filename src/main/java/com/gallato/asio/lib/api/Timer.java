package com.gallato.asio.lib.api;

/** A one-shot timer of an IOService, from Asio.waitFromNowOnce. */
public class Timer {

	final IOService service;
	final IHandleTimeout handler;
	final long due;
	final long order;
	boolean cancelled = false;
	boolean ran = false;

	Timer(IOService service, long due, long order, IHandleTimeout handler) {
		this.service = service;
		this.due = due;
		this.order = order;
		this.handler = handler;
	}

	/** Cancels the timer: unless its handler already ran, the handler runs with a non-OK IOError. */
	public void cancel() {
		service.cancel(this);
	}

	void fire() {
		IOError error;
		synchronized (service) {
			ran = true;
			error = cancelled ? IOError.CANCELLED : IOError.OK;
		}
		handler.handle_timeout(error);
	}
}
