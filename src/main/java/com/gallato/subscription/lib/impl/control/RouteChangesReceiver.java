/*
 * Decodes route changes, each made of two ids, from sequence items and forwards each with its item
 * time to the listener for this receiver's race. setup fixes the stream to the race's tracking
 * window as it stands when setup is called. Live and stored items take the same path, because
 * isLiveData is not used.
 */
package com.gallato.subscription.lib.impl.control;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.api.control.IControlRouteChangeListener;
import com.gallato.subscription.lib.impl.io.ISequenceDataReceiver;
import com.gallato.subscription.lib.impl.io.SequenceDataController;
import com.gallato.subscription.lib.impl.io.TypeController;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;

/** Passes the route changes of a race (type 35: competitor id, route id) to the listener. */
public class RouteChangesReceiver implements ISequenceDataReceiver {

    private final IRace race;

    private final IControlRouteChangeListener listener;

    public RouteChangesReceiver(final IRace race, final IControlRouteChangeListener listener) {
        this.race = race;
        this.listener = listener;
    }

    /** {@inheritDoc} */
    public void sequenceData(DataSequenceTimeBytes data, boolean isLiveData) {
        // The two ids are read in sequence from the buffer's start. The first call gets the first
        // id and the second call the next, so the argument order fixes which is which.
        ByteBuffer b = ByteBuffer.wrap(data.getBytes());
        this.listener.gotRouteChange(this.race, SerializationHelper.getUUID(b), SerializationHelper.getUUID(b), data.getTime());
    }

    /** @return the controller of the race's type 35 stream over the race's tracking window */
    public static TypeController setup(IEvent event, IRace race, IControlRouteChangeListener listener) {
        // The tracking start and end are read once here and held by the controller.
        TypeDescriptor descriptor = new TypeDescriptor(event.getId(), race.getId(), DataTypes.ROUTE_CHANGES);
        return new SequenceDataController(descriptor, new RouteChangesReceiver(race, listener), race.getTrackingStartTime(), race.getTrackingEndTime());
    }
}
