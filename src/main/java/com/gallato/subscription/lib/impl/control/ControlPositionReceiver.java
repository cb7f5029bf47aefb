/*
 * Decodes control point positions and forwards each one with its item time to the listener, tagged
 * with the race passed in. setup subscribes to an event-level stream, so the race only labels the
 * listener calls and does not narrow the data. Stored and live items are handled identically.
 */
package com.gallato.subscription.lib.impl.control;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.api.control.IControlPointPositionListener;
import com.gallato.subscription.lib.impl.io.ISequenceDataReceiver;
import com.gallato.subscription.lib.impl.io.SequenceDataController;
import com.gallato.subscription.lib.impl.io.TypeController;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;

/** Passes the control point positions (type 20: control id, point index, latitude, longitude) to the listener. */
public class ControlPositionReceiver implements ISequenceDataReceiver {

    private final IRace race;

    private final IControlPointPositionListener listener;

    public ControlPositionReceiver(final IRace race, final IControlPointPositionListener listener) {
        this.race = race;
        this.listener = listener;
    }

    /** {@inheritDoc} */
    public void sequenceData(DataSequenceTimeBytes data, boolean isLiveData) {
        ByteBuffer b = ByteBuffer.wrap(data.getBytes());
        // Reads the id, then a four-byte big-endian int, then two doubles, in argument order.
        // data.getTime() sits between them but does not touch the buffer, so it does not shift the
        // reads.
        this.listener.gotControlPointPosition(this.race, SerializationHelper.getUUID(b), b.getInt(), data.getTime(), b.getDouble(), b.getDouble());
    }

    /** @return the controller of the event's type 20 stream from startTime to endTime (controls belong to the event) */
    public static TypeController setup(IEvent event, IRace race, IControlPointPositionListener listener, long startTime, long endTime) {
        // No race id goes into this descriptor. Every race that sets up this receiver gets a
        // controller for the same event-wide stream, limited only by its own startTime and
        // endTime.
        TypeDescriptor descriptor = new TypeDescriptor(event.getId(), DataTypes.CONTROL_POSITIONS);
        return new SequenceDataController(descriptor, new ControlPositionReceiver(race, listener), startTime, endTime);
    }
}
