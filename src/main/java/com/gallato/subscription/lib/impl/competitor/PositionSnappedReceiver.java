/*
 * Decodes one snapped-position record from each sequence item and hands it, with the item's time
 * and this receiver's race, to the listener. setup builds the SequenceDataController that drives
 * this receiver over the caller's window. That controller fetches stored items and forwards live
 * ones, and this receiver treats both alike by ignoring isLiveData.
 */
package com.gallato.subscription.lib.impl.competitor;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.api.competitor.IPositionSnappedListener;
import com.gallato.subscription.lib.impl.io.ISequenceDataReceiver;
import com.gallato.subscription.lib.impl.io.SequenceDataController;
import com.gallato.subscription.lib.impl.io.TypeController;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;

/** Passes the snapped positions of a race (type 19: competitor id, latitude, longitude) to the listener. */
public class PositionSnappedReceiver implements ISequenceDataReceiver {

    private final IRace race;

    private final IPositionSnappedListener listener;

    public PositionSnappedReceiver(final IRace race, final IPositionSnappedListener listener) {
        this.race = race;
        this.listener = listener;
    }

    /** {@inheritDoc} */
    public void sequenceData(DataSequenceTimeBytes data, boolean isLiveData) {
        // The id, first double and second double are consumed from the buffer in argument order,
        // because Java evaluates arguments left to right. Changing the order of these calls
        // changes which bytes land in which parameter.
        ByteBuffer b = ByteBuffer.wrap(data.getBytes());
        this.listener.gotPositionSnapped(this.race, SerializationHelper.getUUID(b), data.getTime(), b.getDouble(), b.getDouble());
    }

    /** @return the controller of the race's type 19 stream from startTime to endTime */
    public static TypeController setup(IEvent event, IRace race, IPositionSnappedListener listener, long startTime, long endTime) {
        // Race-level descriptor, so snapped positions of different races in one event are separate
        // streams.
        TypeDescriptor descriptor = new TypeDescriptor(event.getId(), race.getId(), DataTypes.SNAPPED_POSITIONS);
        return new SequenceDataController(descriptor, new PositionSnappedReceiver(race, listener), startTime, endTime);
    }
}
