/*
 * Watches online race messages and notifies the matching RaceSubscribers held by the subscriber
 * factory. For a kind-10 update, it decodes the new race and compares its tracking start and end
 * with the copy the event holds. If either differs, it calls trackingTimeChange with old and new
 * times on every subscriber of that race. For kind 12, removed is called on every subscriber whose
 * race id equals the message object id. The event itself is never modified here.
 */
package com.gallato.subscription.lib.impl.race;

import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.impl.event.Race;
import com.gallato.subscription.lib.api.SubscriptionLocator;
import com.gallato.subscription.lib.impl.EventSubscriber;
import com.gallato.subscription.lib.impl.RaceSubscriber;
import com.gallato.subscription.lib.impl.SubscriberFactory;
import com.gallato.subscription.lib.impl.gms.IOnlineDataGMSReceiver;

import java.nio.ByteBuffer;
import java.util.UUID;

public class ReloadRaceReceiver implements IOnlineDataGMSReceiver  {

    private final IEvent event;
    
    private EventSubscriber eventSubscriber; 
    
    private SubscriberFactory subscriberFactory; 
    
    public ReloadRaceReceiver( final IEvent event, EventSubscriber eventSubscriber ){
        this.event = event; 
        this.eventSubscriber = eventSubscriber;

        // The cast requires the locator to return the SubscriberFactory implementation; any other
        // type fails here with a ClassCastException.
        this.subscriberFactory = (SubscriberFactory) SubscriptionLocator.getSusbcriberFactory();
    }
    
    @Override
    public void onlineMessage(DataOnlineMessage dataOnlineMessage) {
        UUID raceId;
        IRace oldRace, newRace;
        switch ( dataOnlineMessage.getKind() ) {
         case 10:
             newRace = new Race( ByteBuffer.wrap( dataOnlineMessage.getBlob() ) );
             // Only a race that the event holds has times to compare; an update of another race
             // is left alone.
             oldRace = this.event.getRace( newRace.getId() );             
             if ( oldRace == null ) {
                 break;
             }
             // Both times must match to skip; for example, old 1000 to 5000 against new 1000 to
             // 6000 differs in the end time and triggers notification.
             if ( oldRace.getTrackingStartTime() == newRace.getTrackingStartTime() 
                     && oldRace.getTrackingEndTime() == newRace.getTrackingEndTime()) {
                 break;
             }
             
             /* notify RaceSubscribers on tracking start/stop time change */            
             for(RaceSubscriber raceSubscriber : this.subscriberFactory.getRaceSubscribers()){
                 // Every subscriber is checked, so several subscribers of the same race are each
                 // notified.
                 if(raceSubscriber.getRace().getId().equals( newRace.getId() )){
                     raceSubscriber.trackingTimeChange( oldRace.getTrackingStartTime(), oldRace.getTrackingEndTime(), newRace.getTrackingStartTime(), newRace.getTrackingEndTime() );
                 }
             } 
             break;
         case 12:
             raceId = dataOnlineMessage.getObjectId();
             for(RaceSubscriber raceSubscriber : this.subscriberFactory.getRaceSubscribers()){
                 if(raceSubscriber.getRace().getId().equals( raceId )){
                     raceSubscriber.removed( raceId );
                 }
             }
             break;
         default:             
             break;
        }   
        
    }
    /** {@inheritDoc} */
    public boolean isCompatible( final int kind ) {
        return 12 == kind ||
			   10 == kind ||
			   13 == kind ||
			   14 == kind;
    }

    /** {@inheritDoc} */
    public Object getListener() {
        // Returns the event subscriber rather than a race listener.
        return this.eventSubscriber;
    }

}
