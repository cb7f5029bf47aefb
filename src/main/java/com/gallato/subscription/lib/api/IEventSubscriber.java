/*
 * Declares a paired subscribe and unsubscribe call for each kind of event-wide data: server time,
 * event time changes, event messages, controls, races and competitors. start begins the stored and
 * live flow, and stop ends it along with the subscriber's threads.
 */
package com.gallato.subscription.lib.api;

import com.gallato.subscription.lib.api.competitor.ICompetitorsListener;
import com.gallato.subscription.lib.api.control.IControlsListener;
import com.gallato.subscription.lib.api.event.IEventMessageListener;
import com.gallato.subscription.lib.api.event.IServerTimeListener;
import com.gallato.subscription.lib.api.race.IRacesListener;
import com.gallato.subscription.lib.api.race.IStartStopTimesChangeListener;

/** Subscriber of an event's data. */
public interface IEventSubscriber {

    void subscribeServerTime(IServerTimeListener listener);

    void unsubscribeServerTime(IServerTimeListener listener);

    /**
     * IStartStopTimesChangeListener declares no methods, so a listener subscribed here has nothing
     * to be called with.
     */
    void subscribeEventTimesChanges(IStartStopTimesChangeListener listener);

    void unsubscribeEventTimesChanges(IStartStopTimesChangeListener listener);

    void subscribeEventMessages(IEventMessageListener listener);

    void unsubscribeEventMessages(IEventMessageListener listener);

    /**
     * Controls, races and competitors each report additions, updates and deletions, and deletions
     * give only the id.
     */
    void subscribeControls(IControlsListener listener);

    void unsubscribeControls(IControlsListener listener);

    void subscribeRaces(IRacesListener listener);

    void unsubscribeRaces(IRacesListener listener);

    void subscribeCompetitors(ICompetitorsListener listener);

    void unsubscribeCompetitors(ICompetitorsListener listener);

    /** Starts the stored and live data. */
    void start();

    /** Stops the data and ends the subscriber's threads. */
    void stop();
}
