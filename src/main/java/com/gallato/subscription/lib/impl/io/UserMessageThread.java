package com.gallato.subscription.lib.impl.io;

import java.util.LinkedList;

 /**
  * Single thread delivering queued user messages in order. It keeps running while live or stored
  * is running.
  */
 public class UserMessageThread extends Thread {

     private final Object lock = new Object(); // internally synchronized lock

     private LinkedList<IUserMessage> fifo = new LinkedList<IUserMessage>();

     private boolean isLiveRunning;

     private boolean isStoredRunning;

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

         while ( isRunning() ) {
             // wait for data on fifo
             synchronized ( lock ) {
                 // Sleeps until addMessage queues something and calls notifyAll.
                 while ( isRunning() && fifo.size() == 0 ) {
                     try {
                         lock.wait();
                     } catch ( InterruptedException ex ) {
                         // ignore
                     }
                 }
             }

             IUserMessage userMessage;
             while ( isRunning() && (userMessage = pollFirst()) != null ) {
                 // LIVE messages are delivered only while live runs and STORED only while stored
                 // runs. Otherwise they are dropped.
                 if (( IUserMessage.UserMessageType.LIVE.equals( userMessage.getMessageType() ) & isLiveRunning )) {
                     userMessage.sendMessage();
                 } else if (( IUserMessage.UserMessageType.STORED.equals( userMessage.getMessageType() ) & isStoredRunning ) ) {
                     userMessage.sendMessage();
                 } else if ( IUserMessage.UserMessageType.ALWAYS_SENT.equals( userMessage.getMessageType() ) ) {
                     userMessage.sendMessage();
                 } else if ( IUserMessage.UserMessageType.STORED_STOPPED.equals( userMessage.getMessageType() ) ) {
                     // The flag is cleared before sending. Once both flags are false, the loop
                     // ends.
                     isStoredRunning = false;
                     userMessage.sendMessage();
                 } else if ( IUserMessage.UserMessageType.LIVE_STOPPED.equals( userMessage.getMessageType() ) ) {
                     isLiveRunning = false;
                     userMessage.sendMessage();
                 }
             }
             // After running ends, the remaining queue is drained and only ALWAYS_SENT messages
             // are delivered.
             while ( !isRunning() && ( userMessage = pollFirst() ) != null ) {
                 if ( IUserMessage.UserMessageType.ALWAYS_SENT.equals( userMessage.getMessageType() ) ){
                    userMessage.sendMessage();
                 }
             }
         }
     }

     /**
      * Polls under the lock so it cannot interleave with addMessage on other threads.
      */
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

     public void startLive() {
         synchronized ( lock ) {
             if ( isLiveRunning ) {
                 return;
             }
             isLiveRunning = true;
             if ( !isStoredRunning ) {
                 // A Thread can be started only once, so it is started only when the other flag
                 // was not already set.
                 super.start();
             }
         }
     }

     public void startStored() {
         synchronized ( lock ) {
             if ( isStoredRunning ) {
                 return;
             }
             isStoredRunning = true;
             if ( !isLiveRunning ) {
                 super.start();
             }
         }
     }
}
