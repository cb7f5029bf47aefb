package com.gallato.subscription.lib.api.race;

/** Listener of the changes of an event's times; no receiver serves it yet. */
public interface IStartStopTimesChangeListener {
}
