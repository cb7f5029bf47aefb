package com.gallato.subscription.lib.impl.io;

/** Progress of stored data fetching. */
public interface IStoredDataProgress {

    /** numerator out of denominator items fetched so far. */
    void progress(long numerator, long denominator);

    /** Fetching begins. */
    void begin();

    /** Fetching ended. */
    void end();

    /** Fetching failed. */
    void error(String msg);
}
