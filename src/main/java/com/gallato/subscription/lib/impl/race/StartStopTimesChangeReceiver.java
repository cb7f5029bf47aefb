/*
 * Tracks one race's tracking and race start and end times, and tells the listener when an online
 * race update changes them. The constructor snapshots the four times from the given race. Each
 * kind-10 message for the same race id is compared with the snapshot, checking tracking times and
 * race times as separate pairs. Each differing pair is reported as StartStopData with the message
 * timestamp. The snapshot then takes the new values, so later reports reflect changes since the
 * last update.
 */
package com.gallato.subscription.lib.impl.race;

import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.impl.event.Race;
import com.gallato.subscription.lib.api.race.IRaceStartStopTimesChangeListener;
import com.gallato.subscription.lib.impl.gms.IOnlineDataGMSReceiver;

import java.nio.ByteBuffer;

public class StartStopTimesChangeReceiver implements IOnlineDataGMSReceiver {

    private final IEvent event;

    private IRace race;

    private long trackingStartTime;

    private long trackingEndTime;

    private long raceStartTime;

    private long raceEndTime;
    
    private final IRaceStartStopTimesChangeListener listener;

    public StartStopTimesChangeReceiver( final IEvent event, IRace race, final IRaceStartStopTimesChangeListener listener ) {
        this.event = event;
        this.race = race;
        this.trackingStartTime = race.getTrackingStartTime();
        this.trackingEndTime = race.getTrackingEndTime();
        this.raceStartTime = race.getRaceStartTime();
        this.raceEndTime = race.getRaceEndTime();
        this.listener = listener;
    }

    /** {@inheritDoc} */
    public void onlineMessage( final DataOnlineMessage dataOnlineMessage ) {
        Race newRace;
        switch ( dataOnlineMessage.getKind() ) {
        case 10:
            newRace = new Race( ByteBuffer.wrap( dataOnlineMessage.getBlob() ) );
            // Updates for other races in the event are ignored.
            if ( !this.race.getId().equals( newRace.getId() ) ) {
                break;
            }            
            // For example, with a stored tracking window of 100 to 200 and new values 100 to 250,
            // this reports 100 and 250, while unchanged race times produce no race callback.
            if ((newRace.getTrackingStartTime() != this.trackingStartTime) || (newRace.getTrackingEndTime() != this.trackingEndTime )){
                // The listener gets the race object given at construction, not the decoded update.
                this.listener.gotTrackingStartStopTime( this.race, new StartStopData( dataOnlineMessage.getTimestamp(), newRace.getTrackingStartTime(), newRace.getTrackingEndTime() ) );
            }            
            if  ((newRace.getRaceStartTime() != this.raceStartTime) || (newRace.getRaceEndTime() != this.raceEndTime )){
                this.listener.gotRaceStartStopTime( this.race, new StartStopData( dataOnlineMessage.getTimestamp(), newRace.getRaceStartTime(), newRace.getRaceEndTime() ) );
            }           
            // The snapshot is replaced after every matching update, even when nothing changed, so
            // each change is reported once.
            this.trackingStartTime = newRace.getTrackingStartTime();
            this.trackingEndTime = newRace.getTrackingEndTime();
            this.raceStartTime = newRace.getRaceStartTime();
            this.raceEndTime = newRace.getRaceEndTime();
            break;
        default:
            break;
        }
    }

    /** {@inheritDoc} */
    public boolean isCompatible( final int kind ) {
        return 10 == kind;
    }

    /** {@inheritDoc} */
    public Object getListener() {
        return this.listener;
    }

}
