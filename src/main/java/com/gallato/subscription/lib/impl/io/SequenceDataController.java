/*
 * Drives one descriptor's sequence data to a single receiver, from stored and live sources. Stored
 * fetching first maps the time range to a sequence-number interval. It then requests pages of at
 * most PAGE_SIZE items from the next unread number to the interval's end. Each item is sent as a
 * STORED message, and progress is reported after every page. Live items of the sequence type are
 * sent as LIVE messages.
 */
package com.gallato.subscription.lib.impl.io;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.IData;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.SequenceDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;
import com.gallato.util.lib.api.IntIntervals;

import java.util.List;

/**
 * Stored: the sequence interval of the time range, then its data in pages. Live: the descriptor's
 * live data.
 */
public class SequenceDataController extends TypeController {

    private static final int PAGE_SIZE = 1024;

    private final ISequenceDataReceiver receiver;

    private final long fromTime;

    private final long toTime;

    public SequenceDataController(final TypeDescriptor descriptor, final ISequenceDataReceiver receiver,
            final long fromTime, final long toTime) {
        super(descriptor);
        this.receiver = receiver;
        this.fromTime = fromTime;
        this.toTime = toTime;
    }

    @Override
    protected void liveData(final IData item) {
        if (item instanceof DataSequenceTimeBytes) {
            // Live items of any other data type are ignored.
            send(IUserMessage.UserMessageType.LIVE, () -> receiver.sequenceData((DataSequenceTimeBytes) item, true));
        }
    }

    @Override
    protected void fetch(final IStoredDataProvider provider) {
        final SequenceNumberResult range = provider.getSequenceInterval(descriptor, fromTime, toTime);
        if (range.isError()) {
            storedProgress.error("Sequence interval failed for " + descriptor);
            return;
        }
        int next = range.getFirst();
        // storedOn is checked only before each page. Clearing it stops fetching at the next page
        // boundary, but a page already received is still sent in full.
        while (storedOn && next <= range.getLast()) {
            final IntIntervals intervals = new IntIntervals();
            intervals.add(next, range.getLast());
            final SequenceDataResult page = provider.getSequenceData(descriptor, intervals, PAGE_SIZE);
            if (page.isError()) {
                storedProgress.error("Sequence data failed for " + descriptor);
                return;
            }
            final List<DataSequenceTimeBytes> items = page.getData();
            // An empty page ends fetching, even if next has not passed the interval's last number.
            if (items.isEmpty()) {
                return;
            }
            for (final DataSequenceTimeBytes item : items) {
                send(IUserMessage.UserMessageType.STORED, () -> receiver.sequenceData(item, false));
            }
            // The next request starts right after the last sequence number received, so gaps in
            // the numbering are skipped over. For example, with first 100 and last 3000, a page
            // ending at 1123 gives next 1124.
            next = (int) items.get(items.size() - 1).getSequenceNumber() + 1;
            // Progress counts sequence numbers covered, not items. With first 100, last 3000 and
            // next 1124 it reports 1024 of 2901, and the 1L makes the denominator a long.
            storedProgress.progress(next - range.getFirst(), range.getLast() - range.getFirst() + 1L);
        }
    }
}
