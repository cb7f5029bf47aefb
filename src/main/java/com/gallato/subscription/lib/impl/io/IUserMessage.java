package com.gallato.subscription.lib.impl.io;

/** A message delivered to the user's listeners on the message thread. */
public interface IUserMessage {

    /** The Enum UserMessageType. */
    enum UserMessageType {
        LIVE, STORED, ALWAYS_SENT, STORED_STOPPED, LIVE_STOPPED
    }

    UserMessageType getMessageType();

    /** Delivers the message to its listener. */
    void sendMessage();
}
