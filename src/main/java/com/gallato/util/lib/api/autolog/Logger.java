/*
 * Wraps a java.util.logging logger named after a class and maps each call to a fixed level: trace
 * to FINEST, debug to FINE, info to INFO, warn to WARNING and error to SEVERE. All public methods
 * go through the private log, which checks the level first.
 */
package com.gallato.util.lib.api.autolog;

import java.util.logging.Level;

/** The Class Logger: a thin logger over java.util.logging. */
public final class Logger {

	private final java.util.logging.Logger logger;

	private Logger(java.util.logging.Logger logger) {
		this.logger = logger;
	}

	/** Returns the logger named after the given class. */
	public static Logger getLogger(Class<?> c) {
		// Each call makes a new wrapper, but java.util.logging hands back the same underlying
		// logger for the same name, so wrappers of one class share its level and handlers.
		return new Logger(java.util.logging.Logger.getLogger(c.getName()));
	}

	private void log(Level level, Object message, Throwable t) {
		// The level check comes first, so String.valueOf, and with it the message's toString, runs
		// only when the level is enabled.
		if (logger.isLoggable(level)) {
			// The logger's name is passed as the source class and the method is null, so
			// java.util.logging does not work out the caller itself; a null message is logged as
			// the text "null".
			logger.logp(level, logger.getName(), null, String.valueOf(message), t);
		}
	}

	public void trace(Object message) {
		log(Level.FINEST, message, null);
	}

	public void debug(Object message) {
		log(Level.FINE, message, null);
	}

	public void info(Object message) {
		log(Level.INFO, message, null);
	}

	public void info(Object message, Throwable t) {
		log(Level.INFO, message, t);
	}

	public void warn(Object message) {
		log(Level.WARNING, message, null);
	}

	public void warn(Object message, Throwable t) {
		log(Level.WARNING, message, t);
	}

	public void error(Object message) {
		log(Level.SEVERE, message, null);
	}

	public void error(Object message, Throwable t) {
		log(Level.SEVERE, message, t);
	}
}
