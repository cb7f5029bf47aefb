package com.gallato.subscription.lib.api.control;

import com.gallato.model.lib.api.route.IControl;

import java.util.UUID;

/** Listener of the controls of an event. */
public interface IControlsListener {

    /** A control was updated; the event's instance is given. */
    void updateControl(IControl control);

    /** A control was added. */
    void addControl(IControl control);

    /** A control was deleted. */
    void deleteControl(UUID controlId);
}
