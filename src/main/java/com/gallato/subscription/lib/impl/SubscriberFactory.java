/*
 * Builds event and race subscribers. A race subscriber can start from an IRace or from a
 * parameters URI, which the model's event factory turns into a race. A CreateModelException from
 * that step is rethrown wrapped in SubscriberInitializationException. Every race overload ends in
 * the three-argument createRaceSubscriber, which records the new subscriber in raceSubscribers.
 * Event subscribers are returned without being recorded.
 */
package com.gallato.subscription.lib.impl;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.event.CreateModelException;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.api.IEventSubscriber;
import com.gallato.subscription.lib.api.IRaceSubscriber;
import com.gallato.subscription.lib.api.ISubscriberFactory;
import com.gallato.subscription.lib.api.SubscriberInitializationException;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriberFactory implements ISubscriberFactory
{
    /**
     * Every race subscriber this factory has created; nothing here removes entries. Copy-on-write
     * lets callers iterate a snapshot while new subscribers are added.
     */
    private List<RaceSubscriber> raceSubscribers = new CopyOnWriteArrayList<RaceSubscriber>();
    
    @Override
    public IEventSubscriber createEventSubscriber(IEvent event ) throws SubscriberInitializationException {
        // Without explicit URIs, the event's own live and stored URIs are used.
        return createEventSubscriber(event, event.getLiveURI(), event.getStoredURI());
    }

    @Override
    public IEventSubscriber createEventSubscriber(IEvent event, URI liveUri, URI storedUri ) throws SubscriberInitializationException {
        return new EventSubscriber(event, liveUri, storedUri);
    }

    @Override
    public IRaceSubscriber createRaceSubscriber( URI parametersURI ) throws SubscriberInitializationException {
        IRace race;
        try {
            race = ModelLocator.getEventFactory().createRace( parametersURI );
        }
        catch( CreateModelException e ) {
            throw new SubscriberInitializationException( e );
        }
        // This form always uses the race's own URIs, through createRaceSubscriber(race).
        return createRaceSubscriber(race);
    }

    @Override
    public IRaceSubscriber createRaceSubscriber( URI parametersURI, URI liveUri, URI storedUri ) throws SubscriberInitializationException {
        IRace race;
        try {
            race = ModelLocator.getEventFactory().createRace( parametersURI );
        } catch( CreateModelException e ) {
            throw new SubscriberInitializationException( e );
        }
        // given URIs take precedence over the race's own ones
        return createRaceSubscriber(race, liveUri != null ? liveUri : race.getLiveURI(),
                storedUri != null ? storedUri : race.getStoredURI());
        
    }

    @Override
    public IRaceSubscriber createRaceSubscriber(IRace race, URI liveUri, URI storedUri) throws SubscriberInitializationException {
        // The event comes from the race itself. The subscriber is recorded before its data
        // controller is created from the chosen URIs.
        RaceSubscriber raceSubscriber = new RaceSubscriber(race.getEvent(), race);
        raceSubscribers.add(raceSubscriber);
        raceSubscriber.createNewDataController(liveUri, storedUri);
        return raceSubscriber;
    }

    public List<RaceSubscriber> getRaceSubscribers() {
        // Returns the factory's own list, not a copy.
        return raceSubscribers;
    }

    @Override
    public IRaceSubscriber createRaceSubscriber(IRace race) throws SubscriberInitializationException {
        return createRaceSubscriber(race, race.getLiveURI(), race.getStoredURI());
    }  
}
