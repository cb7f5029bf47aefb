package com.gallato.subscription.lib.api;

import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;

import java.net.URI;

/** Creates subscribers; without URIs the event's or race's own live and stored URIs are used. */
public interface ISubscriberFactory {

    IEventSubscriber createEventSubscriber(IEvent event) throws SubscriberInitializationException;

    IEventSubscriber createEventSubscriber(IEvent event, URI liveUri, URI storedUri) throws SubscriberInitializationException;

    /** Creates the race from its parameters file. */
    IRaceSubscriber createRaceSubscriber(URI parametersURI) throws SubscriberInitializationException;

    IRaceSubscriber createRaceSubscriber(URI parametersURI, URI liveUri, URI storedUri) throws SubscriberInitializationException;

    IRaceSubscriber createRaceSubscriber(IRace race, URI liveUri, URI storedUri) throws SubscriberInitializationException;

    IRaceSubscriber createRaceSubscriber(IRace race) throws SubscriberInitializationException;
}
