/*
 * A registry of TypeControllers keyed by listener. Event subscriptions map listener to data type
 * to controller. Race subscriptions put a race-id level between listener and data type. A key
 * holds at most one controller per data type, and adding a second one for the same type returns
 * false and keeps the first. Removal returns the removed controller and drops maps left empty, so
 * a listener with no subscriptions disappears from the keys. The maps are plain HashMaps with no
 * synchronization.
 */
package com.gallato.subscription.lib.impl;

import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.impl.io.TypeController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Contains the subscriptions of listeners, keyed by data type.
 */
public class Subscriptions {
    /**
     * Listener to data type to controller, for subscriptions not tied to a race.
     */
    private Map<Object, Map<Integer, TypeController>> eventSubscriptions;
    /**
     * Listener to race id to data type to controller.
     */
    private Map<Object, Map<UUID, Map<Integer, TypeController>>> raceSubscriptions;

    public Subscriptions() {
        eventSubscriptions = new HashMap<Object, Map<Integer, TypeController>>();
        raceSubscriptions = new HashMap<Object, Map<UUID, Map<Integer, TypeController>>>();
    }

    /**
     * Adds new subscription for given listener.
     * @return <code>true</code> if the subscription is added
     */
    public boolean addSubscription(Object listener, TypeController typeController) {
        return addObjectToMap(listener, typeController, eventSubscriptions);
    }

    /**
     * Adds new subscription for given listener and race.
     * @return <code>true</code> if the subscription is added
     */
    public boolean addSubscription(Object listener, IRace race, TypeController typeController) {
        // A new listener gets its own race map. Since that map is empty, the add below cannot fail
        // and leave it behind empty.
        Map<UUID, Map<Integer, TypeController>> races = null;
        if (raceSubscriptions.containsKey(listener)) {
            races = raceSubscriptions.get(listener);
        } else {
            races = new HashMap<UUID, Map<Integer, TypeController>>();
            raceSubscriptions.put(listener, races);
        }

        // Races are keyed by getId, so two IRace objects with the same id share one entry.
        return addObjectToMap(race.getId(), typeController, races);
    }

    /**
     * Removes subscription for given data type.
     * @return if subscription for given data type exists, remove subscription and return it
     * in the other case - return null
     */
    public TypeController removeSubscription(Object listener, int dataType) {
        // Listeners are map keys, so matching relies on their equals and hashCode.
        if (eventSubscriptions.containsKey(listener)) {
            Map<Integer, TypeController> typeControllers = eventSubscriptions.get(listener);
            if (typeControllers.containsKey(dataType)) {
                TypeController typeController = typeControllers.get(dataType);
                typeControllers.remove(dataType);
                // An empty type map is removed so the listener no longer appears in
                // eventSubscriptions.
                if (typeControllers.size() == 0) {
                    eventSubscriptions.remove(listener);
                }
                return typeController;
            }
        }
        return null;
    }
    
    /**
     * Scans only event subscriptions, not race ones. Each listener appears at most once because
     * type keys are unique per listener. Returns a new list, empty when no listener has the type.
     */
    public List<Object> getListeners(int dataType) {
        List<Object> listeners = new ArrayList<Object>();
        
        for (Iterator<Object> it = eventSubscriptions.keySet().iterator(); it.hasNext();) {
            Object listener = it.next();
            Map<Integer, TypeController> typeControllers = eventSubscriptions.get(listener);
            for (Iterator<Integer> dataTypesIt = typeControllers.keySet().iterator(); dataTypesIt.hasNext();) {
                // The Integer key is unboxed for the comparison with the int data type.
                if (dataType == dataTypesIt.next()) {
                    listeners.add(listener);
                }
            }
        }
        
        return listeners;
    }

    /**
     * @return if subscription for given data type exists, remove subscription and return it
     * in the other case - return null
     */
    public TypeController removeSubscription(Object listener, IRace race, int dataType) {
        if (raceSubscriptions.containsKey(listener)) {
            Map<UUID, Map<Integer, TypeController>> races = raceSubscriptions.get(listener);
            if (races.containsKey(race.getId())) {
                Map<Integer, TypeController> typeControllers = races.get(race.getId());
                if (typeControllers.containsKey(dataType)) {
                    TypeController typeController = typeControllers.get(dataType);
                    typeControllers.remove(dataType);
                    // Pruning goes bottom-up. Example: a listener with only race R and type 3;
                    // removing type 3 empties R's map, which is removed. That empties the
                    // listener's race map, so the listener is removed too.
                    if (typeControllers.size() == 0) {
                        races.remove(race.getId());
                    }
                    if (races.size() == 0) {
                        raceSubscriptions.remove(listener);
                    }
                    return typeController;
                }
            }
        }
        return null;
    }

    /**
     * The map is raw because it serves both levels: keys are listeners in eventSubscriptions and
     * race ids in a listener's race map. The value is always a type-to-controller map.
     */
    private boolean addObjectToMap(Object key, TypeController typeController, Map map) {        
        Map<Integer, TypeController> typeControllers = null;
        if (map.containsKey(key)) {
            typeControllers = (Map<Integer, TypeController>) map.get(key);
        } else {
            typeControllers = new HashMap<Integer, TypeController>();
            map.put(key, typeControllers);
        }
        // The type comes from the controller's descriptor. Example: if type 3 is already filed
        // under this key, a second type-3 controller returns false and the first stays in place.
        if (typeControllers.containsKey(typeController.getDescriptor().getType())) {
            return false;
        }
        typeControllers.put(typeController.getDescriptor().getType(), typeController);
        return true;
    }
}
