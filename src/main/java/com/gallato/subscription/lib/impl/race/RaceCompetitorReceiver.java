/*
 * Applies race-competitor changes from online messages to one race and forwards them to a
 * listener. A kind-40 message decodes its blob into a RaceCompetitor bound to the event, which the
 * race gets first and the listener second. A kind-41 message deletes by the message's object id,
 * in the same order. isCompatible accepts exactly these two kinds; onlineMessage ignores any other
 * kind.
 */
package com.gallato.subscription.lib.impl.race;

import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.impl.event.RaceCompetitor;
import com.gallato.subscription.lib.api.race.IRaceCompetitorListener;
import com.gallato.subscription.lib.impl.gms.IOnlineDataGMSReceiver;
import com.gallato.util.lib.api.autolog.Logger;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Gets the RaceCompetitor events
 */
public class RaceCompetitorReceiver implements IOnlineDataGMSReceiver {

    private static final Logger LOGGER = Logger.getLogger( RaceCompetitorReceiver.class );

    private final IEvent event;

    private final IRaceCompetitorListener listener;

    private final IRace race;

    public RaceCompetitorReceiver( final IEvent event,
                            final IRace race,
                            final IRaceCompetitorListener listener ) {
        this.event = event;
        this.race = race;
        this.listener = listener;
    }

    public void onlineMessage( final DataOnlineMessage dataOnlineMessage ) {
        final IRaceCompetitor raceCompetitor;
        UUID competitorId;
        switch ( dataOnlineMessage.getKind() ) {
        case 40:
            raceCompetitor = new RaceCompetitor( ByteBuffer.wrap( dataOnlineMessage.getBlob() ), this.event );
            // A record lacking a competitor or a route is logged and dropped, so neither the race
            // nor the listener sees it.
            if ( raceCompetitor.getCompetitor() == null ) {
                LOGGER.error( "RaceCompetitor without competitor" );
                return;
            }
            if ( raceCompetitor.getRoute() == null ) {
                LOGGER.error( "RaceCompetitor without route" );
                return;
            }
            // The race is updated before the listener is told, so a listener reading the race
            // already finds the new competitor.
            this.race.addRaceCompetitor( raceCompetitor );
            this.listener.addRaceCompetitor( raceCompetitor );
            break;
        case 41:
            competitorId = dataOnlineMessage.getObjectId();
            this.race.deleteRaceCompetitor( competitorId );
            this.listener.deleteRaceCompetitor( competitorId );
            break;
        default:
            break;
        }
    }

    public boolean isCompatible( final int kind ) {
        return 40 == kind || 41 == kind;
    }

    public Object getListener() {
        return this.listener;
    }

}
