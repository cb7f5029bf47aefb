/*
 * Creates one SubscriberFactory when the class loads, and every call to the getter returns that
 * same instance.
 */
package com.gallato.subscription.lib.api;

import com.gallato.subscription.lib.impl.SubscriberFactory;

/** Hands out the single subscriber factory. */
public class SubscriptionLocator {

    private static final ISubscriberFactory FACTORY = new SubscriberFactory();

    public static ISubscriberFactory getSusbcriberFactory() {
        return FACTORY;
    }
}
