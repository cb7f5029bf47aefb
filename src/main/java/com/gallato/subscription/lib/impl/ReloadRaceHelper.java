/*
 * Remembers the listeners of one RaceSubscriber's four windowed streams (positions, snapped,
 * offset and control positions). It renews their subscriptions when the race's tracking window
 * changes. RaceSubscriber adds and removes entries alongside its one-argument subscribe and
 * unsubscribe calls. On a tracking-time change, unsubscribe removes each recorded listener's
 * subscription, and subscribe re-adds it through RaceSubscriber's ranged overloads. Those
 * overloads do not register listeners back here, so the lists do not grow on renewal.
 */
package com.gallato.subscription.lib.impl;

import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.subscription.lib.api.competitor.IPositionListener;
import com.gallato.subscription.lib.api.competitor.IPositionOffsetListener;
import com.gallato.subscription.lib.api.competitor.IPositionSnappedListener;
import com.gallato.subscription.lib.api.control.IControlPointPositionListener;
import com.gallato.subscription.lib.impl.race.IReloadRaceListener;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReloadRaceHelper implements IReloadRaceListener {

    /**
     * The owning subscriber; subscriptions are added and removed through it, never through this
     * helper's own state.
     */
    private RaceSubscriber raceSubscriber = null;
    /**
     * add never checks for duplicates, so a listener added twice is renewed twice. List.remove
     * drops only its first occurrence.
     */
    private List<IControlPointPositionListener> controlPointPositionListeners;
    private List<IPositionListener> positionListeners;
    private List<IPositionSnappedListener> positionSnappedListeners;
    private List<IPositionOffsetListener> positionOffsetListeners;

    ReloadRaceHelper(RaceSubscriber raceSubscriber) {
        this.raceSubscriber = raceSubscriber;
        // Copy-on-write lists let the loops below iterate a snapshot while listeners are added or
        // removed on other threads.
        controlPointPositionListeners = new CopyOnWriteArrayList<IControlPointPositionListener>();
        positionListeners = new CopyOnWriteArrayList<IPositionListener>();
        positionSnappedListeners = new CopyOnWriteArrayList<IPositionSnappedListener>();
        positionOffsetListeners = new CopyOnWriteArrayList<IPositionOffsetListener>();
    }

    public void addControlPointListener(
            IControlPointPositionListener controlPointPositionListener) {
        controlPointPositionListeners.add(controlPointPositionListener);
    }

    public void removeControlPointListener(
            IControlPointPositionListener controlPointPositionListener) {
        controlPointPositionListeners.remove(controlPointPositionListener);
    }

    public void addPositionListener(IPositionListener positionListener) {
        positionListeners.add(positionListener);
    }

    public void removePositionListener(IPositionListener positionListener) {
        positionListeners.remove(positionListener);
    }

    public void addPositionSnappedListener(
            IPositionSnappedListener positionSnappedListener) {
        positionSnappedListeners.add(positionSnappedListener);
    }

    public void removePositionSnappedListener(
            IPositionSnappedListener positionSnappedListener) {
        positionSnappedListeners.remove(positionSnappedListener);
    }

    public void addPositionOffsetListener(
            IPositionOffsetListener positionOffsetListener) {
        positionOffsetListeners.add(positionOffsetListener);
    }

    public void removePositionOffsetListener(
            IPositionOffsetListener positionOffsetListener) {
        positionOffsetListeners.remove(positionOffsetListener);
    }

    @Override
    public void trackingTimeChange(long oldTrackingStartTime, long oldTrackingEndTime, long newTrackingStarttime, long newTrackingEndTime) {
        // Epoch milliseconds from Calendar.getTime do not depend on the calendar's zone, so now is
        // plain current time.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        long now = calendar.getTime().getTime();
        // Renewal is skipped only when the start is unchanged and the new end has already passed.
        // Example: old and new start 1000, new end 5000, now 9000 returns early. A new start of
        // 2000, or a new end of 10000, leads to resubscription.
        if (oldTrackingStartTime == newTrackingStarttime && now > newTrackingEndTime) {
            return;
        }
        // Old-window subscriptions are removed before the new-window ones are added, so each
        // listener ends up with just the new window per data type.
        unsubscribe();
        subscribe(newTrackingStarttime, newTrackingEndTime);
    }

    private void subscribe(long startTime, long endTime) {
        // Each loop uses a ranged overload, so listeners get the new window without being recorded
        // again.
        for (IPositionListener positionListener : positionListeners) {
            raceSubscriber.subscribePositions(positionListener, startTime, endTime);
        }

        for (IPositionSnappedListener positionSnappedListener : positionSnappedListeners) {
            raceSubscriber.subscribePositionsSnapped(positionSnappedListener, startTime, endTime);
        }

        for (IPositionOffsetListener positionOffsetListener : positionOffsetListeners) {
            raceSubscriber.subscribePositionsOffset(positionOffsetListener, startTime, endTime);
        }

        for (IControlPointPositionListener controlPointPositionListener : controlPointPositionListeners) {
            raceSubscriber.subscribeControlPositions(controlPointPositionListener, startTime, endTime);
        }
    }

    /**
     * Removes the recorded listeners' subscriptions; they stay recorded, so subscribe can renew
     * them.
     */
    private void unsubscribe() {
        for (IPositionListener positionListener : positionListeners) {
            raceSubscriber.removeSubscription(raceSubscriber.getRace(), positionListener, DataTypes.POSITIONS);
        }

        for (IPositionSnappedListener positionSnappedListener : positionSnappedListeners) {
            raceSubscriber.removeSubscription(raceSubscriber.getRace(), positionSnappedListener, DataTypes.SNAPPED_POSITIONS);
        }

        for (IPositionOffsetListener positionOffsetListener : positionOffsetListeners) {
            raceSubscriber.removeSubscription(raceSubscriber.getRace(), positionOffsetListener, DataTypes.OFFSET_POSITIONS);
        }

        for (IControlPointPositionListener controlPointPositionListener : controlPointPositionListeners) {
            // Null race, matching how RaceSubscriber files control-position subscriptions.
            raceSubscriber.removeSubscription(null, controlPointPositionListener, DataTypes.CONTROL_POSITIONS);
        }
    }

    @Override
    public void removed(UUID raceId) {
        // The listeners stay in the lists, so a later trackingTimeChange would subscribe them
        // again.
        unsubscribe();
    }
}
