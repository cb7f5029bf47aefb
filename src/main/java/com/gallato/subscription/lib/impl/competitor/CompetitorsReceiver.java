/*
 * Turns competitor messages from the online stream into changes on the event's model, then tells
 * the user's listener. In each handled case the event is changed before the listener is called, so
 * a listener that reads the event already sees the change. isCompatible lets a dispatcher pass
 * only kinds 20 to 22 to onlineMessage. getListener is how the receiver is found again when its
 * listener unsubscribes.
 */
package com.gallato.subscription.lib.impl.competitor;

import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.impl.event.Competitor;
import com.gallato.subscription.lib.api.competitor.ICompetitorsListener;
import com.gallato.subscription.lib.impl.gms.IOnlineDataGMSReceiver;

import java.nio.ByteBuffer;
import java.util.UUID;

/** Applies the competitor messages (20 updated, 21 added, 22 deleted) to the event, then tells the listener. */
public class CompetitorsReceiver implements IOnlineDataGMSReceiver {

    private final IEvent event;

    private final ICompetitorsListener listener;

    public CompetitorsReceiver(final IEvent event, final ICompetitorsListener listener) {
        this.event = event;
        this.listener = listener;
    }

    /** {@inheritDoc} */
    public void onlineMessage(final DataOnlineMessage dataOnlineMessage) {
        ICompetitor competitor;
        UUID competitorId;
        switch (dataOnlineMessage.getKind()) {
        case 20:
            competitor = new Competitor(ByteBuffer.wrap(dataOnlineMessage.getBlob()));
            // The listener gets the competitor that updateCompetitor returns, which may not be the
            // object just decoded from the blob.
            competitor = this.event.updateCompetitor(competitor);
            this.listener.updateCompetitor(competitor);
            break;
        case 21:
            // An add hands the decoded competitor itself to both the event and the listener. Any
            // result of addCompetitor is not used.
            competitor = new Competitor(ByteBuffer.wrap(dataOnlineMessage.getBlob()));
            this.event.addCompetitor(competitor);
            this.listener.addCompetitor(competitor);
            break;
        case 22:
            // A delete uses only the message's object id, and the blob is not read. The same id
            // goes to the event and then to the listener.
            competitorId = dataOnlineMessage.getObjectId();
            this.event.deleteCompetitor(competitorId);
            this.listener.deleteCompetitor(competitorId);
            break;
        // Kinds other than 20 to 22 do nothing here, even if a dispatcher skips isCompatible.
        default:
            break;
        }
    }

    /** {@inheritDoc} */
    public boolean isCompatible(final int kind) {
        return 20 == kind || 21 == kind || 22 == kind;
    }

    /** {@inheritDoc} */
    public Object getListener() {
        return this.listener;
    }
}
