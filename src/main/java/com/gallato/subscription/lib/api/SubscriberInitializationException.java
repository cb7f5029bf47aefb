/*
 * Checked exception that wraps the cause when a subscriber cannot be set up.
 */
package com.gallato.subscription.lib.api;

/** The Class SubscriberInitializationException. */
public class SubscriberInitializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public SubscriberInitializationException(final Throwable cause) {
        super(cause);
    }
}
