/*
 * Declares a paired subscribe and unsubscribe call for each kind of race data: raw, snapped and
 * offset competitor positions, control point positions, control passings, time changes, route
 * changes, messages and race competitors. The position and control-position kinds also take an
 * optional start and end time. start begins the stored and live flow, and stop ends it.
 */
package com.gallato.subscription.lib.api;

import com.gallato.subscription.lib.api.competitor.IPositionListener;
import com.gallato.subscription.lib.api.competitor.IPositionOffsetListener;
import com.gallato.subscription.lib.api.competitor.IPositionSnappedListener;
import com.gallato.subscription.lib.api.control.IControlPassingsListener;
import com.gallato.subscription.lib.api.control.IControlPointPositionListener;
import com.gallato.subscription.lib.api.control.IControlRouteChangeListener;
import com.gallato.subscription.lib.api.race.IRaceCompetitorListener;
import com.gallato.subscription.lib.api.race.IRaceMessageListener;
import com.gallato.subscription.lib.api.race.IRaceStartStopTimesChangeListener;

/**
 * Subscriber of a race's data. Without a time range, the race's tracking window is used and
 * follows its changes.
 */
public interface IRaceSubscriber {

    /**
     * Delivers each competitor's raw positions; the snapped and offset variants below send the
     * same arguments to their own listener types.
     */
    void subscribePositions(IPositionListener listener);

    void subscribePositions(IPositionListener listener, long startTime, long endTime);

    void unsubscribePositions(IPositionListener listener);

    void subscribePositionsSnapped(IPositionSnappedListener listener);

    void subscribePositionsSnapped(IPositionSnappedListener listener, long startTime, long endTime);

    void unsubscribePositionsSnapped(IPositionSnappedListener listener);

    void subscribePositionsOffset(IPositionOffsetListener listener);

    void subscribePositionsOffset(IPositionOffsetListener listener, long startTime, long endTime);

    void unsubscribePositionsOffset(IPositionOffsetListener listener);

    /**
     * Each callback names the control and the index of one of its points, along with a time and a
     * position.
     */
    void subscribeControlPositions(IControlPointPositionListener listener);

    void subscribeControlPositions(IControlPointPositionListener listener, long startTime, long endTime);

    void unsubscribeControlPositions(IControlPointPositionListener listener);

    void subscribeControlPassings(IControlPassingsListener listener);

    void unsubscribeControlPassings(IControlPassingsListener listener);

    /**
     * Changes to the tracking start or end and to the race start or end reach two separate
     * callbacks, each carrying a StartStopData.
     */
    void subscribeRaceTimesChanges(IRaceStartStopTimesChangeListener listener);

    void unsubscribeRaceTimesChanges(IRaceStartStopTimesChangeListener listener);

    void subscribeRouteChanges(IControlRouteChangeListener listener);

    void unsubscribeRouteChanges(IControlRouteChangeListener listener);

    void subscribeRaceMessages(IRaceMessageListener listener);

    void unsubscribeRaceMessages(IRaceMessageListener listener);

    /**
     * Additions give the full IRaceCompetitor, and deletions give only the competitor id.
     */
    void subscribeRaceCompetitor(IRaceCompetitorListener listener);

    void unsubscribeRaceCompetitor(IRaceCompetitorListener listener);

    /** Starts the stored and live data. */
    void start();

    /** Stops the data and ends the subscriber's threads. */
    void stop();
}
