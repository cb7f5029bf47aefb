/*
 * Holds a single event factory, attachment manager and position factory, each created when the
 * class loads and returned as the same instance by its static getter. The private constructor
 * keeps the class from being instantiated. The attachment manager caches keys under the owner
 * class name joined by "#" to the key name.
 */
package com.gallato.model.lib.api;

import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.gallato.model.lib.api.attachment.IAttachmentManager;
import com.gallato.model.lib.api.data.IPositionFactory;
import com.gallato.model.lib.api.event.IEventFactory;
import com.gallato.model.lib.impl.event.EventFactory;

import java.util.HashMap;
import java.util.Map;

/** The Class ModelLocator: hands out the single model services. */
public final class ModelLocator {

	private static final IEventFactory EVENT_FACTORY = new EventFactory();

	/**
	 * Keys are cached so that one owner class and name always yield the identical key object; the
	 * keys override only toString, so identity is their only equality and the cache is what keeps
	 * this promise.
	 */
	private static final IAttachmentManager ATTACHMENT_MANAGER = new IAttachmentManager() {
		private final Map<String, IAttachmentKey> keys = new HashMap<String, IAttachmentKey>();

		// Synchronized so two threads asking for the same pair cannot both miss the map and create
		// two different keys.
		@Override
		public synchronized IAttachmentKey newKey(Class<?> ownerType, String name) {
			// For owner type java.lang.String and name "color" the id is "java.lang.String#color".
			final String id = ownerType.getName() + "#" + name;
			IAttachmentKey key = keys.get(id);
			if (key == null) {
				key = new IAttachmentKey() {
					@Override
					public String toString() {
						return id;
					}
				};
				keys.put(id, key);
			}
			return key;
		}
	};

	private static final IPositionFactory POSITION_FACTORY = new IPositionFactory() {
	};

	private ModelLocator() {
	}

	/** Returns the event factory, an EventFactory. */
	public static IEventFactory getEventFactory() {
		return EVENT_FACTORY;
	}

	/** Returns the attachment manager. */
	public static IAttachmentManager getAttachmentManager() {
		return ATTACHMENT_MANAGER;
	}

	/** Returns the position factory. */
	public static IPositionFactory getPositionFactory() {
		return POSITION_FACTORY;
	}
}
