/*
 * Pairs a Runnable with its message type, so a queued user message runs its action when
 * sendMessage is called; TypeController.send builds these.
 */
package com.gallato.subscription.lib.impl.io;

/** A user message running an action. */
public class UserMessage implements IUserMessage {

    private final UserMessageType type;

    private final Runnable action;

    public UserMessage(final UserMessageType type, final Runnable action) {
        this.type = type;
        this.action = action;
    }

    @Override
    public UserMessageType getMessageType() {
        return type;
    }

    @Override
    public void sendMessage() {
        action.run();
    }
}
