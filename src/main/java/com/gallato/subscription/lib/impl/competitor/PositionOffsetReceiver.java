/*
 * Decodes one offset-position record from each sequence item and forwards it to the listener with
 * the item's time, tagged with the race given at construction. The static setup builds a
 * SequenceDataController that fetches the race's stored range and follows its live stream, handing
 * every item to a new receiver. Live and stored items are decoded and forwarded the same way,
 * because isLiveData is not used.
 */
package com.gallato.subscription.lib.impl.competitor;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.api.competitor.IPositionOffsetListener;
import com.gallato.subscription.lib.impl.io.ISequenceDataReceiver;
import com.gallato.subscription.lib.impl.io.SequenceDataController;
import com.gallato.subscription.lib.impl.io.TypeController;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;

/** Passes the offset positions of a race (type 22: competitor id, latitude, longitude) to the listener. */
public class PositionOffsetReceiver implements ISequenceDataReceiver {

    private final IRace race;

    private final IPositionOffsetListener listener;

    public PositionOffsetReceiver(final IRace race, final IPositionOffsetListener listener) {
        this.race = race;
        this.listener = listener;
    }

    /** {@inheritDoc} */
    public void sequenceData(DataSequenceTimeBytes data, boolean isLiveData) {
        // Fields are read in order from the start of the buffer. Java evaluates the call's
        // arguments left to right, so the id is read first, then the first big-endian double, then
        // the second. Reordering the arguments would swap fields.
        ByteBuffer b = ByteBuffer.wrap(data.getBytes());
        this.listener.gotPositionOffset(this.race, SerializationHelper.getUUID(b), data.getTime(), b.getDouble(), b.getDouble());
    }

    /** @return the controller of the race's type 22 stream from startTime to endTime */
    public static TypeController setup(IEvent event, IRace race, IPositionOffsetListener listener, long startTime, long endTime) {
        // The descriptor carries both the event id and the race id, so each race's offsets are a
        // separate stream.
        TypeDescriptor descriptor = new TypeDescriptor(event.getId(), race.getId(), DataTypes.OFFSET_POSITIONS);
        return new SequenceDataController(descriptor, new PositionOffsetReceiver(race, listener), startTime, endTime);
    }
}
