package com.gallato.subscription.lib.api.race;

import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.impl.event.MessageData;

/** Listener of the messages of a race. */
public interface IRaceMessageListener {

    /** A message of the race. */
    void gotRaceMessage(IRace race, MessageData message);
}
