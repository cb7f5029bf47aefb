/*
 * Turns race messages from three sources into MessageData objects and hands each to the listener
 * together with the fixed race. The sources are online messages, latest messages and sequence
 * records. setupSequence builds a SequenceDataController for the event's RACE_MESSAGES type over a
 * time interval, with a new receiver as the callback for the records it fetches.
 */
package com.gallato.subscription.lib.impl.race;

import com.gallato.dataflow.lib.api.data.DataLatestMessage;
import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.dataflow.lib.api.data.DataSequenceMessage;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.api.race.IRaceMessageListener;
import com.gallato.subscription.lib.impl.event.MessageData;
import com.gallato.subscription.lib.impl.gms.ILatestDataGMSReceiver;
import com.gallato.subscription.lib.impl.gms.IOnlineDataGMSReceiver;
import com.gallato.subscription.lib.impl.io.ISequenceDataReceiver;
import com.gallato.subscription.lib.impl.io.SequenceDataController;
import com.gallato.subscription.lib.impl.io.TypeController;

public class RaceMessageReceiver implements IOnlineDataGMSReceiver, ILatestDataGMSReceiver, ISequenceDataReceiver {

    private final IEvent event;

    private final IRace race;

    private final IRaceMessageListener listener;

    public RaceMessageReceiver( final IEvent event,
                                 final IRace race,
                                 final IRaceMessageListener listener ) {
        this.event = event;
        this.race = race;
        this.listener = listener;
    }

    /** {@inheritDoc} */
    public void onlineMessage( DataOnlineMessage dataOnlineMessage ) {
        // Only the online path carries an object id; the latest and sequence paths pass null in
        // its place.
        this.listener.gotRaceMessage( this.race, 
                                       new MessageData( dataOnlineMessage.getTimestamp(), 
                                                        dataOnlineMessage.getKind(),
                                                        dataOnlineMessage.getObjectId(),
                                                        dataOnlineMessage.getText(),
                                                        dataOnlineMessage.getBlob()));
    }
    
    /** {@inheritDoc} */
    public void latestMessage( DataLatestMessage dataLatestMessage, final boolean isLiveData ) {
        // isLiveData is not used, so latest messages from live and stored sources reach the
        // listener in the same way.
        this.listener.gotRaceMessage( this.race, 
                                       new MessageData( dataLatestMessage.getTimestamp(), 
                                                        dataLatestMessage.getKind(),
                                                        null,
                                                        dataLatestMessage.getText(),
                                                        dataLatestMessage.getBlob()));
    }

    /** {@inheritDoc} */
    public void sequenceData( DataSequenceTimeBytes data, boolean isLiveData ) {
        // The raw time-and-bytes record is decoded by DataSequenceMessage into time, kind, text
        // and blob before being wrapped like the other two paths.
        DataSequenceMessage rec = new DataSequenceMessage(data);
        this.listener.gotRaceMessage( this.race, 
                                       new MessageData( rec.getTime(), 
                                                        rec.getKind(),
                                                        null,
                                                        rec.getText(),
                                                        rec.getBlob()));
    }

    /**
     * @param fromTime - start of interval
     * @param toTime - end of interval
     * @return A TypeController which can be included in an event controller
     */
    public static TypeController setupSequence( IEvent event, IRace race, IRaceMessageListener listener, long fromTime, long toTime ) {
        // The descriptor pairs the event id with the race-message data type, so the controller
        // covers all race messages of that event, not just those of this race.
        TypeDescriptor descriptor = new TypeDescriptor( event.getId(), DataTypes.RACE_MESSAGES );
        RaceMessageReceiver receiver = new RaceMessageReceiver( event, race, listener );
        // fromTime and toTime are passed straight through as the interval bounds; this method does
        // no checking of their order.
        return new SequenceDataController( descriptor, receiver, fromTime, toTime);
    }

    /** {@inheritDoc} */
    public boolean isCompatible( int kind ) {
        // Accepts only kind 1 messages from the online and latest channels.
        return 1 == kind;
    }

    /** {@inheritDoc} */
    public Object getListener() {
        // Returns the listener exactly as given to the constructor.
        return this.listener;
    }
}
