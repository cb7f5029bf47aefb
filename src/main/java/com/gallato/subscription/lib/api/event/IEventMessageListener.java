package com.gallato.subscription.lib.api.event;

import com.gallato.model.lib.api.event.IEvent;
import com.gallato.subscription.lib.impl.event.MessageData;

/** Listener of the messages of an event. */
public interface IEventMessageListener {

    /** A message of the event. */
    void gotEventMessage(IEvent event, MessageData message);
}
