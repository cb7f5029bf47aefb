/*
 * Delivers queued user messages on a background thread, in the order they were added, filtering
 * each by its type against whether live and stored delivery are on. addMessage appends to a FIFO
 * under the lock and wakes the loop. startLive and startStored set their flag and start the loop
 * if none is running. The loop runs while either flag is set, and STORED_STOPPED and LIVE_STOPPED
 * messages clear their flag. Once both flags are clear, the rest of the queue is drained with only
 * ALWAYS_SENT messages delivered, and the loop ends.
 */
package com.gallato.subscription.lib.impl.io;

import java.util.LinkedList;

 public class UserMessageThread extends Thread {

     private final Object lock = new Object(); // internally synchronized lock

     /**
      * Every read and write of the queue happens while holding lock, so adders and the delivery
      * loop never touch it at once.
      */
     private LinkedList<IUserMessage> fifo = new LinkedList<IUserMessage>();

     /**
      * Volatile because the delivery loop reads these flags outside the lock, in isRunning and in
      * the type checks.
      */
     private volatile boolean isLiveRunning;

     private volatile boolean isStoredRunning;

     /** Whether a thread runs the delivery loop; read and written under the lock. */
     private boolean looping;

     public UserMessageThread() {
         setName( "Send messages" );
     }

     public void addMessage( IUserMessage um ) {
         synchronized ( lock  ) {
             fifo.addLast( um );
             lock.notifyAll();
         }

     }

     @Override
     public void run() {

         while ( keepLooping() ) {
             // wait for data on fifo
             synchronized ( lock ) {
                 // Waits only while delivery is on and the queue is empty; once both flags are
                 // clear it falls through so the loop can drain and end. An interrupt just
                 // re-checks this condition.
                 while ( isRunning() && fifo.size() == 0 ) {
                     try {
                         lock.wait();
                     } catch ( InterruptedException ex ) {
                         // ignore
                     }
                 }
             }

             IUserMessage userMessage;
             // Each message is polled under the lock on its own, so addMessage is not blocked
             // while sendMessage runs.
             while ( isRunning() && (userMessage = pollFirst()) != null ) {
                 // A LIVE message while live is off, or a STORED message while stored is off,
                 // matches no branch and is dropped.
                 if ( IUserMessage.UserMessageType.LIVE.equals( userMessage.getMessageType() ) && isLiveRunning ) {
                     userMessage.sendMessage();
                 } else if ( IUserMessage.UserMessageType.STORED.equals( userMessage.getMessageType() ) && isStoredRunning ) {
                     userMessage.sendMessage();
                 } else if ( IUserMessage.UserMessageType.ALWAYS_SENT.equals( userMessage.getMessageType() ) ) {
                     userMessage.sendMessage();
                 } else if ( IUserMessage.UserMessageType.STORED_STOPPED.equals( userMessage.getMessageType() ) ) {
                     // If this clears the last flag, isRunning turns false and this loop stops
                     // after the current message.
                     isStoredRunning = false;
                     userMessage.sendMessage();
                 } else if ( IUserMessage.UserMessageType.LIVE_STOPPED.equals( userMessage.getMessageType() ) ) {
                     isLiveRunning = false;
                     userMessage.sendMessage();
                 }
             }
             // With both flags clear, the leftover queue is emptied; only ALWAYS_SENT messages are
             // sent and all others are discarded.
             while ( !isRunning() && ( userMessage = pollFirst() ) != null ) {
                 if ( IUserMessage.UserMessageType.ALWAYS_SENT.equals( userMessage.getMessageType() ) ){
                    userMessage.sendMessage();
                 }
             }
         }
     }

     private IUserMessage pollFirst() {
         synchronized ( lock ) {
             if ( fifo.size() > 0 ) {
                 return fifo.pollFirst();
             }
             return null;
         }
     }

     private boolean isRunning() {
         return (isLiveRunning || isStoredRunning);

     }

     /**
      * The loop ends under the lock, so a start either keeps it going or sees that it has ended.
      */
     private boolean keepLooping() {
         synchronized ( lock ) {
             // A false result is stored in looping under the lock, so a start after this point
             // spawns a new thread instead of relying on this one.
             return looping = isRunning();
         }
     }

     public void startLive() {
         synchronized ( lock ) {
             // A second start of the same kind is a no-op and starts no extra thread.
             if ( isLiveRunning ) {
                 return;
             }
             isLiveRunning = true;
             if ( !looping ) {
                 // A Thread can be started only once, so a loop that has ended goes on in a new
                 // thread.
                 looping = true;
                 ( getState() == State.NEW ? this : new Thread( this, getName() ) ).start();
             }
         }
     }

     /**
      * Same as startLive, but for the stored flag.
      */
     public void startStored() {
         synchronized ( lock ) {
             if ( isStoredRunning ) {
                 return;
             }
             isStoredRunning = true;
             if ( !looping ) {
                 looping = true;
                 ( getState() == State.NEW ? this : new Thread( this, getName() ) ).start();
             }
         }
     }
}
