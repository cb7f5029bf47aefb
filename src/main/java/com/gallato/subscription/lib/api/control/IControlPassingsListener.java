package com.gallato.subscription.lib.api.control;

import com.gallato.model.lib.api.event.IRace;

import java.util.UUID;

/** Listener of the control passings in a race. */
public interface IControlPassingsListener {

    /** A competitor passed a control at the given time. */
    void gotControlPassing(IRace race, UUID competitorId, UUID controlId, long time);
}
