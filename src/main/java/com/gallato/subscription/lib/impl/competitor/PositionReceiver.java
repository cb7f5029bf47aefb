/*
 * Decodes one position record from each sequence item and forwards it with the item's time to the
 * listener, tagged with this receiver's race. setup pairs a new receiver with a
 * SequenceDataController for the caller's time window, which delivers stored items first and then
 * live ones. Both kinds reach gotPosition unchanged, because the isLiveData flag is dropped.
 */
package com.gallato.subscription.lib.impl.competitor;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.api.competitor.IPositionListener;
import com.gallato.subscription.lib.impl.io.ISequenceDataReceiver;
import com.gallato.subscription.lib.impl.io.SequenceDataController;
import com.gallato.subscription.lib.impl.io.TypeController;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;

/** Passes the positions of a race (type 18: competitor id, latitude, longitude) to the listener. */
public class PositionReceiver implements ISequenceDataReceiver {

    private final IRace race;

    private final IPositionListener listener;

    public PositionReceiver(final IRace race, final IPositionListener listener) {
        this.race = race;
        this.listener = listener;
    }

    /** {@inheritDoc} */
    public void sequenceData(DataSequenceTimeBytes data, boolean isLiveData) {
        // The id and the two doubles are read from the wrapped bytes in argument order, left to
        // right, from position zero. The argument order therefore fixes the record layout.
        ByteBuffer b = ByteBuffer.wrap(data.getBytes());
        this.listener.gotPosition(this.race, SerializationHelper.getUUID(b), data.getTime(), b.getDouble(), b.getDouble());
    }

    /** @return the controller of the race's type 18 stream from startTime to endTime */
    public static TypeController setup(IEvent event, IRace race, IPositionListener listener, long startTime, long endTime) {
        // The descriptor is scoped to this race within the event, so each race needs its own
        // controller.
        TypeDescriptor descriptor = new TypeDescriptor(event.getId(), race.getId(), DataTypes.POSITIONS);
        return new SequenceDataController(descriptor, new PositionReceiver(race, listener), startTime, endTime);
    }
}
