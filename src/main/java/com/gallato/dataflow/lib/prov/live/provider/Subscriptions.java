/*
 * Keeps at most one listener per type descriptor in a hash map, so matching depends on the
 * descriptor's equals and hashCode.
 */
package com.gallato.dataflow.lib.prov.live.provider;

import com.gallato.dataflow.lib.api.live.ILiveDataListener;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Organizes several subscriptions by their type descriptors.
 */
public class Subscriptions 
{
    @SuppressWarnings("serial")
    public static class SubscriptionException
    extends Exception
    {
	public SubscriptionException() {}
	public SubscriptionException(String message) {
	    super(message);
	}
    }
    
    @SuppressWarnings("serial")
    public static class AlreadySet
    extends SubscriptionException
    {
	public AlreadySet(TypeDescriptor descriptor) {
	    super("Subscription already set: "+ descriptor);
	}
    }
    
    @SuppressWarnings("serial")
    public static class NotSet
    extends SubscriptionException
    {
	public NotSet(TypeDescriptor descriptor) {
	    super("Subscription not set: "+ descriptor);
	}
    }
    
    private Map<TypeDescriptor,ILiveDataListener> subs = new HashMap<TypeDescriptor, ILiveDataListener>();
    
    /**
     * A descriptor that already has a listener throws AlreadySet and keeps the existing listener;
     * it must be cleared before it can be replaced.
     */
    public void setListener(TypeDescriptor descriptor, ILiveDataListener listener) throws AlreadySet
    {
	if (subs.containsKey(descriptor)) {
	    throw new AlreadySet(descriptor);
	}
	
	subs.put(descriptor, listener);
    }
    
    public void clearListener(TypeDescriptor descriptor) throws NotSet
    {
	// Clearing a descriptor with no listener throws NotSet, so each clear must match an earlier
	// set.
	if (subs.remove(descriptor) == null) {
	    throw new NotSet(descriptor);
	}
    }
    
    /**
     * Returns null when nothing is subscribed for the descriptor.
     */
    public ILiveDataListener getListener(TypeDescriptor descriptor)
    {
	return subs.get(descriptor);
    }
    
    public Set<TypeDescriptor> getSubscriptions()
    {
	// The key set is a live view of the map: later sets and clears show through it, and removing
	// from it removes the subscription.
	return subs.keySet();
    }
    
    public void clear() 
    {
	subs.clear();
    }
    
    public boolean isEmpty()
    {
        return subs.isEmpty();
    }
}
