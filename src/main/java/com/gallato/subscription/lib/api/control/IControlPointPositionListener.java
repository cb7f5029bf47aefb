package com.gallato.subscription.lib.api.control;

import com.gallato.model.lib.api.event.IRace;

import java.util.UUID;

/** Listener of the positions of control points. */
public interface IControlPointPositionListener {

    /** Position of the point at pointIndex of a control at the given time. */
    void gotControlPointPosition(IRace race, UUID controlId, int pointIndex, long time, double lat, double lon);
}
