/*
 * Listens on a TCP port and hands each accepted socket to an IncomingConnection that serves it
 * from the given provider and executor, keeping at most connectionLimit connections open. Only one
 * accept is outstanding at a time: handle_accept re-arms it while below the limit, and
 * connectionClosed re-arms it when a connection closes at the limit. An accept error drops the
 * acceptor and schedules a retry through handle_timeout. stopAccepts sets a flag that makes every
 * later start_accept do nothing.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.Acceptor;
import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleAccept;
import com.gallato.asio.lib.api.IHandleCustomCallback;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IOError;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.Timer;
import com.gallato.asio.lib.api.protocol.GallaToDefaultConfiguration;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.util.lib.api.autolog.Logger;

import java.util.concurrent.Executor;

/**
 * Bridge serving a stored data provider over TCP
 *
 */
public class StoredDataTcpBridge implements IHandleAccept, IHandleTimeout {
	
    protected static final Logger logger = Logger.getLogger(StoredDataTcpBridge.class);

    private final IOService service;
    private final int port;
    private final int connectionLimit;
    private final int requestLimit;
    private final Executor executor; 
    private Acceptor acceptor = null;
    private Timer retryTimer = null;
    private boolean cancelAccepts = false;
    private int totalConnections = 0;
    /**
     * Current open connections checked against connectionLimit; totalConnections only grows and
     * numbers each connection.
     */
    private int connections = 0;

    // Provider answering the requests
    private final IStoredDataProvider provider;

    /**
     * Constructor
     * 
     * @param service
     * @param port
     * @param connectionLimit
     * @param requestLimit
     * @param provider
     * @param executor
     */
    public StoredDataTcpBridge(IOService service, int port, int connectionLimit, int requestLimit, IStoredDataProvider provider, Executor executor) {
    	
        this.service = service;
        this.port = port;
        this.connectionLimit = connectionLimit;
        this.requestLimit = requestLimit;
        this.provider = provider;
        this.executor = executor;
    }

    /**
     * Start accepting connections.
     */
    public void start_accept() {
    	
        // After stopAccepts this is a no-op, so late retries and closes cannot reopen the
        // listener.
        if (!cancelAccepts) {
        	
            logger.info("Listening on port " + port);
            // Created lazily and reused; after an accept error it is null, so the retry builds a
            // new one.
            if (acceptor == null) {
            	
                acceptor = new Acceptor(service, port, -5);
            }
            acceptor.accept(this);
        }
    }

    /**
     * Accept.
     *
     */
    @Override
    public void handle_accept(TCPSocket socket, IOError error) {
    	
        if ( error.isOK() ) {
            totalConnections++;
            connections++;
            logger.info("[" + totalConnections + "] New connection (" + connections + " connected)");
            new IncomingConnection(socket, totalConnections, requestLimit, provider, executor, connectionListener);
            
            // E.g. limit 2: after the second accept connections is 2 and no further accept is
            // armed.
            if (connections < connectionLimit) {
            	
                start_accept();
            }
        } else if (acceptor != null) {
        	
            // Errors reported after stopAccepts has cleared the acceptor are ignored, with no
            // retry.
            logger.warn("Accept error | " + error);
            acceptor.cancel();
            acceptor = null;
            
            if (!cancelAccepts) {
            	
                retryTimer = Asio.waitFromNowOnce(service, GallaToDefaultConfiguration.DEFAULT_LISTENER_RETRY, this);
            }
        }
    }

    /**
     * Handle timeout.
     * 
     */
    @Override
    public void handle_timeout(IOError error) {
        retryTimer = null;
        
        // A cancelled timer delivers a non-OK error, so no restart happens.
        if (error.isOK()) {
        	
            start_accept();
        }
    }

    /**
     * Connection closed event
     */
    private IncomingConnection.CloseListener connectionListener = new IncomingConnection.CloseListener() {
    	
        @Override
        public void closed() {
        	
            connectionClosed();
        }
    };

    /**
     * Connection closed.
     */
    private void connectionClosed() {
    	
        // Checked before decrementing because at the limit no accept is pending; e.g. limit 2 with
        // 2 open: re-arm, then drop to 1.
        if (connections == connectionLimit) {
        	
            start_accept();
        } 
        connections--;
    }

    /**
     * Stop accept.
     */
    public void stopAccepts() {
    	
        // Posted to the service so the acceptor and timer are cancelled in its callback context;
        // the flag blocks any later start_accept.
        service.add_custom_callback(new IHandleCustomCallback() {

            @Override
            public void handle_custom_callback() {
            	
                logger.info("Cancelling accepts");
                
                if (acceptor != null) {
                	
                    acceptor.cancel();
                    acceptor = null;
                }
                
                if (retryTimer != null) {
                	
                    retryTimer.cancel();
                    retryTimer = null;
                }
                cancelAccepts = true;
            }
        	});
    }
    
}
