/*
 * Keeps the event's race list in step with online race messages and reports each change to the
 * listener. Kinds 10 and 11 decode the message blob into a Race; kind 10 updates the event and
 * kind 11 adds to it. Kind 12 deletes by object id from both event and listener. Kinds 13 and 14
 * only ask the listener to reload or abandon the race with that id, leaving the event untouched.
 */
package com.gallato.subscription.lib.impl.race;

import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.impl.event.Race;
import com.gallato.subscription.lib.api.race.IRacesListener;
import com.gallato.subscription.lib.impl.gms.IOnlineDataGMSReceiver;

import java.nio.ByteBuffer;
import java.util.UUID;

public class RacesReceiver implements IOnlineDataGMSReceiver {

    private final IEvent event;

    private final IRacesListener listener;

    public RacesReceiver( final IEvent event, final IRacesListener listener ) {
        this.event = event;
        this.listener = listener;
    }

    /** {@inheritDoc} */
    public void onlineMessage( final DataOnlineMessage dataOnlineMessage ) {
        IRace race;
        UUID raceId;
        switch ( dataOnlineMessage.getKind() ) {
        case 10:
            race = new Race( ByteBuffer.wrap( dataOnlineMessage.getBlob() ) );
            // The listener receives the race that updateRace returns, which may be the event's own
            // instance rather than the freshly decoded one.
            race = this.event.updateRace(race);
            this.listener.updateRace( race );
            break;
        case 11:
            race = new Race( ByteBuffer.wrap( dataOnlineMessage.getBlob() ) );
            this.event.addRace( race );
            this.listener.addRace( race );
            break;
        case 12:
            raceId = dataOnlineMessage.getObjectId();
            this.event.deleteRace( raceId );
            this.listener.deleteRace( raceId );
            break;
        case 13:
            raceId = dataOnlineMessage.getObjectId();
            this.listener.reloadRace( raceId );
            break;    
        case 14:
            raceId = dataOnlineMessage.getObjectId();
            this.listener.abandonRace( raceId );
            break;    
        default:
            break;
        }
    }

    /** {@inheritDoc} */
    public boolean isCompatible( final int kind ) {
        return 11 == kind || 12 == kind ||
			   10 == kind || 13 == kind ||
			   14 == kind;
    }

    /** {@inheritDoc} */
    public Object getListener() {
        return this.listener;
    }

}
