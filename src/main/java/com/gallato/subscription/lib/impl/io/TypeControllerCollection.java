package com.gallato.subscription.lib.impl.io;

import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * collection of TypeControllers for one datatype (e.g. competitor, race)
 */
public class TypeControllerCollection {
    /** a collection of TypeController */
    private final Collection<TypeController> controllers = new LinkedList<TypeController>();

    private final ILiveDataProvider liveDataProvider;

    private final IStoredDataProvider storedDataProvider;

    private final Executor executor;

    private final IStoredDataProgress storedProgress;

    private boolean liveOn = false;

    /** Set by stopLive; live is not restartable, and a controller added later gets none. */
    private boolean liveStopped = false;

    private boolean storedOn = false;

    /**
     * Number of controllers whose stored fetch has begun and not yet ended. The outer begin() is
     * forwarded only on 0 to 1 and end() only on 1 to 0.
     */
    private int fetchCount = 0;

    /**
     * Sums of the latest numerator and denominator reported by every controller. They change only
     * while holding the storedProgress lock.
     */
    private long progressNum = 0;

    private long progressDen = 0;

    private UserMessageThread userThread;

    /**
     * construct a new collection of type controllers
     *
     * @param liveProvider       liveProvider or null if not available for this type
     * @param storedProvider     storedProvider or null if not available for this type
     * @param executor           executor used by the stored fetchers
     * @param storedDataProgress progress of data read in thread, can be null
     */
    public TypeControllerCollection( final ILiveDataProvider liveProvider,
                                     final IStoredDataProvider storedProvider,
                                     final Executor executor,
                                     final IStoredDataProgress storedDataProgress ) {
        this.liveDataProvider = liveProvider;
        this.storedDataProvider = storedProvider;
        this.executor = executor;
        this.storedProgress = storedDataProgress;

        // The thread is only created here. It is started by the first startLive or startStored.
        this.userThread = new UserMessageThread();
    }

    /**
     * @return whether this controller can return live updates
     */
    public boolean hasLiveData() {
        return this.liveDataProvider != null;
    }

    /**
     * @return whether this controller is connected to be able to send live data
     */
    public boolean isLiveConnected() {
        // The live provider may be null, so callers should check hasLiveData first.
        return this.liveDataProvider.isLiveConnected();
    }

    /**
     * @return whether this controller can return stored data
     */
    public boolean hasStoredData() {
        return this.storedDataProvider != null;
    }

    /**
     * progress of a single controller, summed up into the progress of the whole collection
     */
    private class TypeStoredProgress implements IStoredDataProgress {
        /**
         * Last values this controller reported. Only the difference is added: reports of 3/10 then
         * 5/10 raise progressNum by 3 then by 2, and progressDen by 10 then 0.
         */
        private long num = 0;

        private long den = 0;

        /**
         * {@inheritDoc}
         */
        public void progress( final long numerator, final long denominator ) {
            // Without an outer progress listener nothing is summed or counted.
            if ( TypeControllerCollection.this.storedProgress == null )
                return;
            // All fetchers lock the same shared object, so sums and fetchCount stay consistent
            // across executor threads.
            synchronized (TypeControllerCollection.this.storedProgress) {
                TypeControllerCollection.this.progressNum += numerator - this.num;
                TypeControllerCollection.this.progressDen += denominator - this.den;
                this.num = numerator;
                this.den = denominator;
                TypeControllerCollection.this.storedProgress.progress( TypeControllerCollection.this.progressNum,
                        TypeControllerCollection.this.progressDen );
            }
        }

        /**
         * {@inheritDoc}
         */
        public void begin() {
            if ( TypeControllerCollection.this.storedProgress == null )
                return;
            synchronized (TypeControllerCollection.this.storedProgress) {
                if ( TypeControllerCollection.this.fetchCount == 0 ) {
                    TypeControllerCollection.this.storedProgress.begin();
                }
                TypeControllerCollection.this.fetchCount++;
            }
        }

        /**
         * {@inheritDoc}
         */
        public void end() {
            if ( TypeControllerCollection.this.storedProgress == null )
                return;
            synchronized (TypeControllerCollection.this.storedProgress) {
                TypeControllerCollection.this.fetchCount--;
                if ( TypeControllerCollection.this.fetchCount == 0 ) {
                    TypeControllerCollection.this.storedProgress.end();
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        public void error( final String msg ) {
            if ( TypeControllerCollection.this.storedProgress == null )
                return;
            synchronized (TypeControllerCollection.this.storedProgress) {
                TypeControllerCollection.this.storedProgress.error( msg );
            }
        }
    }

    /**
     * @param typeController A controller to add to this type
     */
    public synchronized void add( final TypeController typeController ) {
        // The controller's user messages go through sendMessage onto the message thread.
        typeController.setMessageSender( this );
        this.controllers.add( typeController );
        // A controller added after a start joins the feeds that are already on.
        if ( this.liveOn && !this.liveStopped ) {
            typeController.startLive( this.liveDataProvider );
        }
        if ( this.storedOn ) {
            //increment the fetchCount before starting so that 'end()' is not called early
            final TypeStoredProgress typeStoredProgress = new TypeStoredProgress();
            typeController.setStoredProgress( typeStoredProgress );

            typeStoredProgress.begin();
            typeController.startStored( this.storedDataProvider, this.executor );
        }
    }

    /**
     * @param typeController the controller to remove
     */
    public synchronized void remove( final TypeController typeController ) {
        // Only feeds switched on by the flags are stopped.
        if ( this.liveOn ) {
            typeController.stopLive();
        }
        if ( this.storedOn ) {
            typeController.stopStored();
        }
        this.controllers.remove( typeController );
    }

    /**
     * get the data from the live provider controllers
     */
    public synchronized void startLive() {
        if ( this.hasLiveData() && !this.liveOn ) {
            this.liveOn = true;
            userThread.startLive();
            for (final TypeController con : this.controllers) {
                con.startLive( this.liveDataProvider );
            }
        }

    }

    /**
     * get the data from the stored fetchers.
     */
    public synchronized void startStored() {
        if ( this.hasStoredData() && !this.storedOn ) {
            this.storedOn = true;
            userThread.startStored();
            // The sums start again with the fresh per-controller progress below.
            if ( this.storedProgress != null ) {
                synchronized (this.storedProgress) {
                    this.progressNum = 0;
                    this.progressDen = 0;
                }
            }
            for ( final TypeController con : this.controllers){
                // Every controller calls begin before any fetch starts. Otherwise a fast fetcher
                // could end, drop fetchCount to zero and forward end() early.
                final TypeStoredProgress typeStoredProgress = new TypeStoredProgress();
                con.setStoredProgress( typeStoredProgress );
                typeStoredProgress.begin();
            }
            for ( final TypeController con : this.controllers) {
                con.startStored(this.storedDataProvider, this.executor);
            }
        }
    }

    /**
     * stop the data from the live provider controllers - live not restartable
     */
    public synchronized void stopLive() {
        //remove live from all
        if ( this.hasLiveData() && this.liveOn ) {
            // liveOn stays true here, so a later startLive does not start live again.
            this.liveStopped = true;
            for (final TypeController con : this.controllers) {
                con.stopLive();
            }
        }
    }

    /**
     * stop the data from the stored fetchers.
     */
    public synchronized void stopStored() {
        //remove stored from all
        if ( this.hasStoredData() && this.storedOn ) {
            // Clearing storedOn lets startStored run again, with fresh per-controller progress.
            this.storedOn = false;
            for (final TypeController con : this.controllers) {
                con.stopStored();
            }
        }
    }

    /**
     * Messages are queued and delivered on the message thread, not on the caller's.
     */
    public void sendMessage( IUserMessage userMessage ) {
        userThread.addMessage( userMessage );
    }

}
