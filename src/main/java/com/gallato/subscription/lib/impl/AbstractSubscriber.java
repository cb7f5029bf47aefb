package com.gallato.subscription.lib.impl;

import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.api.SubscriberInitializationException;
import com.gallato.subscription.lib.impl.gms.GMSController;
import com.gallato.subscription.lib.impl.gms.IOnlineDataGMSReceiver;
import com.gallato.subscription.lib.impl.io.TypeController;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Base of the subscribers: the event, the subscriptions' TypeControllers, the online message
 * (GMS) dispatchers of the event and of each race, and the data controller feeding them.
 */
public abstract class AbstractSubscriber {

    protected IEvent event;

    DataController dataController;

    private final Subscriptions subscriptions = new Subscriptions();

    private GMSController eventGMS;

    private final Map<UUID, GMSController> raceGMS = new HashMap<UUID, GMSController>();

    protected AbstractSubscriber(final IEvent event) {
        this.event = event;
    }

    /** Builds the providers for the given URIs (either may be null) and the event's GMS dispatcher. */
    void createNewDataController(final URI liveUri, final URI storedUri) throws SubscriberInitializationException {
        try {
            dataController = new DataController(liveUri, storedUri, getThreadName());
        } catch (ProviderCreationException e) {
            throw new SubscriberInitializationException(e);
        }
        eventGMS = new GMSController(new TypeDescriptor(event.getId(), DataTypes.ONLINE_MESSAGES));
        dataController.add(eventGMS);
    }

    synchronized void addSubscription(final IRace race, final Object listener, final TypeController controller) {
        if (race == null ? subscriptions.addSubscription(listener, controller)
                : subscriptions.addSubscription(listener, race, controller)) {
            dataController.add(controller);
        }
    }

    synchronized void removeSubscription(final IRace race, final Object listener, final int dataType) {
        final TypeController controller = race == null ? subscriptions.removeSubscription(listener, dataType)
                : subscriptions.removeSubscription(listener, race, dataType);
        if (controller != null) {
            dataController.remove(controller);
        }
    }

    synchronized void addGMSSubscription(final IOnlineDataGMSReceiver receiver) {
        eventGMS.add(receiver);
    }

    synchronized void addGMSSubscription(final IRace race, final IOnlineDataGMSReceiver receiver) {
        GMSController controller = raceGMS.get(race.getId());
        if (controller == null) {
            controller = new GMSController(new TypeDescriptor(event.getId(), race.getId(), DataTypes.ONLINE_MESSAGES));
            raceGMS.put(race.getId(), controller);
            dataController.add(controller);
        }
        controller.add(receiver);
    }

    /** Removes the listener's receivers from the event's and every race's dispatcher. */
    synchronized void removeGMSSubscription(final Object listener) {
        eventGMS.remove(listener);
        for (final GMSController controller : raceGMS.values()) {
            controller.remove(listener);
        }
    }

    synchronized void removeGMSSubscription(final IRace race, final Object listener) {
        final GMSController controller = raceGMS.get(race.getId());
        if (controller != null) {
            controller.remove(listener);
        }
    }

    /** Starts stored and live data. */
    public void start() {
        dataController.start();
    }

    /** Stops the data and ends this subscriber's threads. */
    public void stop() {
        dataController.stop();
    }

    /** @return the prefix of this subscriber's thread names */
    protected String getThreadName() {
        return "Subscriber for " + event.getName() + "-";
    }
}
