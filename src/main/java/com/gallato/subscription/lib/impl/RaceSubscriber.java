/*
 * Subscribes listeners to the data of one race of an event. Positions, snapped positions, offset
 * positions and control positions are set up by each receiver's setup call for a tracking time
 * window and filed with addSubscription under a data type. Control passings and route changes have
 * no window. Race times, messages and competitors are wrapped in receivers for addGMSSubscription.
 * The one-argument position subscribes record the listener in reloadRaceHelper and use the race's
 * own tracking window. Tracking-time changes and race removal are forwarded to that helper, which
 * calls back into the ranged subscribe methods and removeSubscription here.
 */
package com.gallato.subscription.lib.impl;

import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.api.IRaceSubscriber;
import com.gallato.subscription.lib.api.competitor.IPositionListener;
import com.gallato.subscription.lib.api.competitor.IPositionOffsetListener;
import com.gallato.subscription.lib.api.competitor.IPositionSnappedListener;
import com.gallato.subscription.lib.api.control.IControlPassingsListener;
import com.gallato.subscription.lib.api.control.IControlPointPositionListener;
import com.gallato.subscription.lib.api.control.IControlRouteChangeListener;
import com.gallato.subscription.lib.api.race.IRaceCompetitorListener;
import com.gallato.subscription.lib.api.race.IRaceMessageListener;
import com.gallato.subscription.lib.api.race.IRaceStartStopTimesChangeListener;
import com.gallato.subscription.lib.impl.competitor.PositionOffsetReceiver;
import com.gallato.subscription.lib.impl.competitor.PositionReceiver;
import com.gallato.subscription.lib.impl.competitor.PositionSnappedReceiver;
import com.gallato.subscription.lib.impl.control.ControlPassingsReceiver;
import com.gallato.subscription.lib.impl.control.ControlPositionReceiver;
import com.gallato.subscription.lib.impl.control.RouteChangesReceiver;
import com.gallato.subscription.lib.impl.race.IReloadRaceListener;
import com.gallato.subscription.lib.impl.race.RaceCompetitorReceiver;
import com.gallato.subscription.lib.impl.race.RaceMessageReceiver;
import com.gallato.subscription.lib.impl.race.StartStopTimesChangeReceiver;

import java.util.UUID;

/**
 * Subscriber of Race data.
 */
public class RaceSubscriber extends AbstractSubscriber implements
        IRaceSubscriber, IReloadRaceListener {

    /** Race from <code>Event</code> whose data is to be subscribed. */
    private IRace race = null;
    /**
     * Holds only the listeners subscribed through the one-argument position overloads; those are
     * the ones renewed when the tracking window changes.
     */
    private ReloadRaceHelper reloadRaceHelper;

    public RaceSubscriber(IEvent event, IRace race) {
        super(event);

        this.race = race;
        reloadRaceHelper = new ReloadRaceHelper(this);
    }

    @Override
    public void subscribePositions(IPositionListener positionsListener) {
        // The listener is recorded before it is subscribed, so a later trackingTimeChange can
        // replace its window with the race's new tracking start and end.
        reloadRaceHelper.addPositionListener(positionsListener);
        subscribePositions(positionsListener, race.getTrackingStartTime(), race.getTrackingEndTime());
    }
    
    /**
     * A listener subscribed only through this ranged overload is not recorded in reloadRaceHelper,
     * so trackingTimeChange and removed leave it alone. ReloadRaceHelper also calls this overload
     * when it renews a window, which keeps it from recording the listener a second time.
     */
    @Override
    public void subscribePositions(IPositionListener positionsListener, long startTime, long endTime) {
        addSubscription(race, positionsListener, 
                PositionReceiver.setup(event, race, positionsListener, startTime, endTime));
    }

    @Override
    public void unsubscribePositions(IPositionListener positionsListener) {
        // Dropping the listener from the helper as well keeps a later tracking-time change from
        // subscribing it again.
        reloadRaceHelper.removePositionListener(positionsListener);
        // The data type must match the one the positions receiver was filed under, or nothing is
        // removed.
        removeSubscription(race, positionsListener, DataTypes.POSITIONS);
    }

    @Override
    public void subscribePositionsSnapped(
            IPositionSnappedListener positionsSnappedListener) {
        // Same pattern as positions: the listener is recorded for window renewal, then subscribed
        // over the race's tracking window.
        reloadRaceHelper.addPositionSnappedListener(positionsSnappedListener);
        subscribePositionsSnapped(positionsSnappedListener, race.getTrackingStartTime(), race.getTrackingEndTime());
    }

    @Override
    public void subscribePositionsSnapped(IPositionSnappedListener positionsSnappedListener, long startTime, long endTime) {
        addSubscription(race, positionsSnappedListener, 
                PositionSnappedReceiver.setup(event, race, positionsSnappedListener, startTime, endTime));
    }

    @Override
    public void unsubscribePositionsSnapped(
            IPositionSnappedListener positionsSnappedListener) {
        reloadRaceHelper.removePositionSnappedListener(positionsSnappedListener);
        removeSubscription(race, positionsSnappedListener, DataTypes.SNAPPED_POSITIONS);
    }
    
    @Override
    public void subscribePositionsOffset(
            IPositionOffsetListener positionsOffsetListener) {
        // Same pattern as positions, for offset positions.
        reloadRaceHelper.addPositionOffsetListener(positionsOffsetListener);
        subscribePositionsOffset(positionsOffsetListener, race.getTrackingStartTime(), race.getTrackingEndTime());
    }

    @Override
    public void subscribePositionsOffset(IPositionOffsetListener positionsOffsetListener, long startTime, long endTime) {
        addSubscription(race, positionsOffsetListener, PositionOffsetReceiver.setup(event, race, positionsOffsetListener, startTime, endTime));
    }

    @Override
    public void unsubscribePositionsOffset(
            IPositionOffsetListener positionsOffsetListener) {
        reloadRaceHelper.removePositionOffsetListener(positionsOffsetListener);
        removeSubscription(race, positionsOffsetListener, DataTypes.OFFSET_POSITIONS);
    }

    @Override
    public void subscribeControlPositions(IControlPointPositionListener controlPointsListener) {
        reloadRaceHelper.addControlPointListener(controlPointsListener);
        subscribeControlPositions(controlPointsListener, race.getTrackingStartTime(), race.getTrackingEndTime());
    }
    
    @Override
    public void subscribeControlPositions(IControlPointPositionListener controlPointsListener, long startTime, long endTime) {
        // Unlike the other position streams, control positions are filed with a null race. Removal
        // here and in ReloadRaceHelper.unsubscribe also passes null, so the keys match.
        addSubscription(null, controlPointsListener, 
                ControlPositionReceiver.setup(event, race, controlPointsListener, startTime, endTime));
    }

    @Override
    public void unsubscribeControlPositions(IControlPointPositionListener controlPointsListener) {
        reloadRaceHelper.removeControlPointListener(controlPointsListener);
        removeSubscription(null, controlPointsListener, DataTypes.CONTROL_POSITIONS);
    }

    @Override
    public void subscribeControlPassings(IControlPassingsListener controlPassingsListener) {
        // Control passings take no time window and are not recorded in reloadRaceHelper, so
        // tracking-time changes do not touch them.
        addSubscription(race, controlPassingsListener, 
                ControlPassingsReceiver.setup(event, race, controlPassingsListener));
    }

    @Override
    public void unsubscribeControlPassings(IControlPassingsListener controlPassingsListener) {
        removeSubscription(race, controlPassingsListener, DataTypes.CONTROL_PASSINGS);
    }

    @Override
    public void subscribeRaceTimesChanges(IRaceStartStopTimesChangeListener listener) {
        // The race is given only to the receiver; addGMSSubscription is called without it, and
        // removal likewise passes only the listener.
        addGMSSubscription(new StartStopTimesChangeReceiver(event, race, listener));
    }    
    
    @Override
    public void unsubscribeRaceTimesChanges(IRaceStartStopTimesChangeListener listener) {
        removeGMSSubscription(listener);
    }

    @Override
    public void subscribeRouteChanges(IControlRouteChangeListener controlRouteChangeListener) {
        // Route changes, like control passings, have no time window and are not renewed by
        // reloadRaceHelper.
        addSubscription(race, controlRouteChangeListener, RouteChangesReceiver.setup(event, race, controlRouteChangeListener));
    }

    @Override
    public void unsubscribeRouteChanges(IControlRouteChangeListener routeChangeListener) {
        removeSubscription(race, routeChangeListener, DataTypes.ROUTE_CHANGES);
    }

    @Override
    public void subscribeRaceMessages(IRaceMessageListener raceMessageListener) {
        // Here the race is passed to addGMSSubscription as well as to the receiver, and
        // unsubscribeRaceMessages passes the race again when removing.
        addGMSSubscription(race, new RaceMessageReceiver(event, race,
                raceMessageListener));
    }

    @Override
    public void unsubscribeRaceMessages(IRaceMessageListener raceMessageListener) {
        removeGMSSubscription(race, raceMessageListener);
    }

    /**
     * Starts this implementation of <code>IRaceSubscriber</code>.
     */
    @Override
    public void start() {
        super.start();
    }

    /**
     * Returns default name of the thread.
     */
    @Override
    protected String getThreadName() {
        // Example: for a race named "Heat 1" the thread name is "Subscriber for Heat 1-".
        StringBuffer threadName = new StringBuffer();

        threadName.append("Subscriber for ").append(race.getName() + "-");

        return threadName.toString();
    }

    @Override
    public void subscribeRaceCompetitor(IRaceCompetitorListener listener) {
        addGMSSubscription(race, new RaceCompetitorReceiver(event, race, listener));
    }

    @Override
    public void unsubscribeRaceCompetitor(IRaceCompetitorListener listener) {
        removeGMSSubscription(listener);
    }

    /**
     * ReloadRaceHelper reads the race from here when it removes subscriptions, so both use the
     * same race key.
     */
    public IRace getRace() {
        return race;
    }

    @Override
    public void trackingTimeChange(long oldTrackingStartTime, long oldTrackingEndTime, long newTrackingStarttime, long newTrackingEndTime) {
        // All decisions about whether to renew position subscriptions are made in the helper.
        reloadRaceHelper.trackingTimeChange(oldTrackingStartTime, oldTrackingEndTime, newTrackingStarttime, newTrackingEndTime);
    }

    @Override
    public void removed(UUID raceId) {
        reloadRaceHelper.removed(raceId);
    }
}
