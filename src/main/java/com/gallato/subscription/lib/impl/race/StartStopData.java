package com.gallato.subscription.lib.impl.race;

/** A start and stop time, with the time of the message that gave them. */
public class StartStopData {

    private final long timestamp;

    private final long start;

    private final long stop;

    public StartStopData(long timestamp, long start, long stop) {
        this.timestamp = timestamp;
        this.start = start;
        this.stop = stop;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getStart() {
        return start;
    }

    public long getStop() {
        return stop;
    }
}
