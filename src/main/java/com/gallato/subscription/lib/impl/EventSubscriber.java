/*
 * Subscribes listeners to event-level data: server time, event messages, controls, races and
 * competitors. Each message-style subscribe wraps its listener in a receiver bound to the event
 * and passes it to the inherited addGMSSubscription. The matching unsubscribe passes the bare
 * listener to removeGMSSubscription. Server time works differently: one ServerTimeReceiver is
 * shared by all its listeners. It is registered with dataController when the first listener
 * arrives and detached when the last one leaves.
 */
package com.gallato.subscription.lib.impl;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.data.IPositionFactory;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.subscription.lib.api.IEventSubscriber;
import com.gallato.subscription.lib.api.SubscriberInitializationException;
import com.gallato.subscription.lib.api.competitor.ICompetitorsListener;
import com.gallato.subscription.lib.api.control.IControlsListener;
import com.gallato.subscription.lib.api.event.IEventMessageListener;
import com.gallato.subscription.lib.api.event.IServerTimeListener;
import com.gallato.subscription.lib.api.race.IRacesListener;
import com.gallato.subscription.lib.api.race.IStartStopTimesChangeListener;
import com.gallato.subscription.lib.impl.competitor.CompetitorsReceiver;
import com.gallato.subscription.lib.impl.control.ControlsReceiver;
import com.gallato.subscription.lib.impl.event.EventMessageReceiver;
import com.gallato.subscription.lib.impl.event.ServerTimeReceiver;
import com.gallato.subscription.lib.impl.race.RacesReceiver;
import com.gallato.subscription.lib.impl.race.ReloadRaceReceiver;
import com.gallato.util.lib.api.autolog.Logger;

import java.net.URI;

public class EventSubscriber extends AbstractSubscriber implements IEventSubscriber {
    private static final Logger logger = Logger.getLogger(EventSubscriber.class);
    private static final IPositionFactory POSITION_FACTORY = ModelLocator.
            getPositionFactory();
    /**
     * The single receiver shared by every server-time listener; null whenever no server-time
     * listener is subscribed.
     */
    private ServerTimeReceiver serverTimeReceiver;
    private ReloadRaceReceiver reloadRaceReceiver;

    /**
     * The data controller is created from the two URIs before the ReloadRaceReceiver, which is
     * given this subscriber, is added as a subscription.
     */
    public EventSubscriber(IEvent event, URI liveUri, URI storedUri) throws SubscriberInitializationException {
        super(event);
        createNewDataController(liveUri, storedUri);
        reloadRaceReceiver = new ReloadRaceReceiver(event, this);
        addGMSSubscription(reloadRaceReceiver);
    }

    @Override
    public void subscribeServerTime(IServerTimeListener serverTimeListener) {
        // sharing of receiver
        if (serverTimeReceiver == null) {
            // Only the first listener creates the receiver and registers it with the data
            // controller; later listeners just join the existing receiver.
            serverTimeReceiver = new ServerTimeReceiver();
            dataController.getUtcTime(serverTimeReceiver);
        }

        serverTimeReceiver.subscribe(serverTimeListener);
    }

    @Override
    public void unsubscribeServerTime(IServerTimeListener serverTimeListener) {
        // With no receiver, nobody is subscribed to server time, so the call does nothing.
        if (serverTimeReceiver!=null){
            serverTimeReceiver.unsubscribe(serverTimeListener);
            // After the last listener leaves, passing null detaches the receiver from the
            // controller. Clearing the field makes the next subscribeServerTime build and register
            // a fresh receiver.
            if (serverTimeReceiver.getSubscribersSize()==0){
                dataController.getUtcTime(null);
                serverTimeReceiver=null;
            }
        }        
    }

    @Override
    public void subscribeEventTimesChanges(IStartStopTimesChangeListener listener) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void unsubscribeEventTimesChanges(IStartStopTimesChangeListener listener) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void subscribeEventMessages(IEventMessageListener listener) {
        // A new receiver is built on every call, so subscribing the same listener twice hands two
        // receivers to addGMSSubscription.
        addGMSSubscription(new EventMessageReceiver(event, listener));
    }

    @Override
    public void unsubscribeEventMessages(IEventMessageListener listener) {
        // Only the listener is passed, not the receiver built in subscribeEventMessages; finding
        // the receiver that wraps it is left to removeGMSSubscription.
        removeGMSSubscription(listener);
    }
    
    @Override
    public void subscribeControls(IControlsListener listener) {
        addGMSSubscription(new ControlsReceiver(event, listener));
    }

    @Override
    public void unsubscribeControls(IControlsListener listener) {
        removeGMSSubscription(listener);
    }
    
    @Override
    public void subscribeRaces(IRacesListener listener) {
        addGMSSubscription(new RacesReceiver(event, listener));
    }

    @Override
    public void unsubscribeRaces(IRacesListener listener) {
        removeGMSSubscription(listener);
    }
    
    @Override
    public void subscribeCompetitors(ICompetitorsListener listener) {
        addGMSSubscription(new CompetitorsReceiver(event, listener));
    }

    @Override
    public void unsubscribeCompetitors(ICompetitorsListener listener) {
        removeGMSSubscription(listener);
    }
    
}
