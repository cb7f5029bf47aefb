/*
 * Decodes control passings, each made of two ids, and forwards each one with its item time to the
 * listener under this receiver's race. Unlike the position receivers, setup takes no time window:
 * it reads the race's tracking start and end once, when the controller is built. Stored and live
 * items are forwarded the same way.
 */
package com.gallato.subscription.lib.impl.control;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.api.control.IControlPassingsListener;
import com.gallato.subscription.lib.impl.io.ISequenceDataReceiver;
import com.gallato.subscription.lib.impl.io.SequenceDataController;
import com.gallato.subscription.lib.impl.io.TypeController;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;

/** Passes the control passings of a race (type 34: competitor id, control id) to the listener. */
public class ControlPassingsReceiver implements ISequenceDataReceiver {

    private final IRace race;

    private final IControlPassingsListener listener;

    public ControlPassingsReceiver(final IRace race, final IControlPassingsListener listener) {
        this.race = race;
        this.listener = listener;
    }

    /** {@inheritDoc} */
    public void sequenceData(DataSequenceTimeBytes data, boolean isLiveData) {
        // The two getUUID calls read back to back from the same buffer. The first argument takes
        // the leading id and the second the one after it, so swapping the arguments would exchange
        // the two ids.
        ByteBuffer b = ByteBuffer.wrap(data.getBytes());
        this.listener.gotControlPassing(this.race, SerializationHelper.getUUID(b), SerializationHelper.getUUID(b), data.getTime());
    }

    /** @return the controller of the race's type 34 stream over the race's tracking window */
    public static TypeController setup(IEvent event, IRace race, IControlPassingsListener listener) {
        TypeDescriptor descriptor = new TypeDescriptor(event.getId(), race.getId(), DataTypes.CONTROL_PASSINGS);
        // The tracking times are copied into the controller here. If the race's tracking times
        // change later, a new controller must be set up to cover them.
        return new SequenceDataController(descriptor, new ControlPassingsReceiver(race, listener), race.getTrackingStartTime(), race.getTrackingEndTime());
    }
}
