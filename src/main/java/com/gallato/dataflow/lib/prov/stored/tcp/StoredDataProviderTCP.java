/*
 * Client side of a request/response protocol that fetches stored data from a remote server over
 * one TCP connection at a time. Each public get call builds a request object, and addGet posts it
 * to the IO service, where it is numbered and queued. checkQueue then either starts a ConnectIO
 * (connect, then a sign-in exchange) or, once connected, lets sendRequests move requests into
 * awaitingAnswer and write them as one batch. Connection's reader matches each incoming Put record
 * to its request by reference number and completes it, while cancel fails every outstanding
 * request and tears the connection down. A connection is closed when the server's per-connection
 * request limit is used up or after a short idle delay, and a new one is opened whenever requests
 * are still queued.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleConnect;
import com.gallato.asio.lib.api.IHandleCustomCallback;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IHandleWrite;
import com.gallato.asio.lib.api.IOError;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.Timer;
import com.gallato.asio.lib.api.protocol.AbstractRecordFactory;
import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.asio.lib.api.protocol.SignIn;
import com.gallato.asio.lib.api.protocol.GallaToDefaultConfiguration;
import com.gallato.asio.lib.api.protocol.session.IHandleKeepAliveError;
import com.gallato.asio.lib.api.protocol.session.IHandleReadRecordKeepAlive;
import com.gallato.asio.lib.api.protocol.session.IHandleWriteKeepAlive;
import com.gallato.asio.lib.api.protocol.session.RecordReaderKeepAlive;
import com.gallato.asio.lib.api.protocol.session.WriterKeepAlive;
import com.gallato.asio.lib.api.record.IHandleReadRecord;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordFactory;
import com.gallato.asio.lib.api.record.RecordReader;
import com.gallato.asio.lib.api.record.RecordWriter;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.AbstractStoreDataProvider;
import com.gallato.dataflow.lib.api.stored.LatestDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.IntIntervals;
import com.gallato.util.lib.api.SystemUtils;
import com.gallato.util.lib.api.autolog.Logger;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stored data provider that requests data over TCP.
 * 
 */
public class StoredDataProviderTCP extends AbstractStoreDataProvider {

	
	
	
	// Message ranges
	static final int idMajor                    = 0x20000000;
	
	// More ids in protocol 
	static final int idGetSequenceNumberMix     = 0x00100000 | idMajor; // 0x20100000
	/**
	 * Each message type code sits in the hex digit just above the low 20 bits, on top of idMajor,
	 * so one id carries both the type and a request's reference number.
	 */
	static final int idPutSequenceNumberMix		= 0x00400000 | idMajor; // 0x20400000
	static final int idGetSequenceNumber        = 0x00800000 | idMajor; // 0x20800000
	static final int idPutSequenceNumber        = 0x00900000 | idMajor; // 0x20900000
	static final int idGetSequenceData          = 0x00200000 | idMajor; // 0x20200000
	static final int idGetLatestData            = 0x00300000 | idMajor; // 0x20300000
	static final int idPutSequenceData          = 0x00500000 | idMajor; // 0x20500000
	static final int idPutLatestData            = 0x00600000 | idMajor; // 0x20600000
	static final int idEndOfStream              = 0x00700000 | idMajor; // 0x20700000
	
	/**
	 * Low 20 bits of a record id hold the reference number; e.g. id 0x20900007 & ~refNumMask gives
	 * 0x20900000, which is idPutSequenceNumber.
	 */
	static final int refNumMask = 0x0fffff;

	
	
	
	
	/**
	 * notConnected lets checkQueue start a ConnectIO, connecting makes checkQueue do nothing so
	 * new requests simply wait in the queue, and connected lets it send; cancel acts only in
	 * connected.
	 */
	private enum ConnectState {
		
	    notConnected, connecting, connected;
	}

	/**
	 * Sent in every SignIn and logged once by the static block.
	 */
	private static final String identifier = SystemUtils.globalUUID.toString();
    private static final Logger logger = Logger.getLogger(StoredDataProviderTCP.class);
    private static final Duration connectRetryDelay;
    private static final Duration keepAlive;
    private static final Duration timeout;
    private static final Duration requestTimeout;
    /**
     * A ConnectIO whose attempt number equals this fails every queued request instead of
     * scheduling a retry; checkQueue always starts at attempt 1.
     */
    private static final int connectAttemptsBeforeError = 1;
    /**
     * Numbered requests not yet written to the socket, in arrival order.
     */
    private final Queue<GetBase<?>> requestQueue = new LinkedList<GetBase<?>>();
    /**
     * Written requests keyed by reference number, held until a Put with that number arrives or
     * cancel errors them.
     */
    private final Map<Integer,GetBase<?>> awaitingAnswer = new HashMap<Integer, GetBase<?>>();
    
    private final IOService service;
    private final SocketAddress address;
    /**
     * Total requests written, counted in sendRequests; atomic so getRequestStatus can read and
     * zero it in one step.
     */
    private final AtomicInteger requestCount = new AtomicInteger();
    private Connection connection = null;
    /**
     * Idle timer armed once every answer is in; sendRequests and cancel both stop it.
     */
    private Timer cancelTimer = null;
    private int connectionCount = 0;
    /**
     * Set from the sign-in reply in connectSuccess; sentRequests counts requests written on the
     * current connection and is reset by cancel.
     */
    private int maxRequestsPerConnection;
    private int sentRequests = 0;
    /**
     * Source of reference numbers; pre-incremented in addGet, so the first request gets 1.
     */
    private int requestCounter = 0;
    private ConnectState connectState = ConnectState.notConnected;
     

	/**
	 * Connection class.
	 */
    private class Connection implements IHandleReadRecordKeepAlive, IHandleKeepAliveError {
    	
        /**
         * Decodes replies with the class-level factory and reports records and keep-alive errors
         * back to this Connection.
         */
        private final RecordReaderKeepAlive reader;
        private final WriterKeepAlive writer;

        /**
         * keepAlive here is the interval from the server's SignIn reply, which shadows the class
         * constant; the read timeout comes from the static timeout.
         */
        Connection(TCPSocket socket, Duration keepAlive) {
            reader = new RecordReaderKeepAlive(socket, factory, this, this, timeout.inMillis());
            writer = new WriterKeepAlive(socket, this, keepAlive.inMillis());
            
        }

        /**
         * Called only from cancel, stopping both directions of the connection.
         */
        void cancelIO() {
        	
            reader.cancel();
            writer.cancel();
        }

        void write(ByteBuffer buffer, IHandleWriteKeepAlive handler) {
        	
            writer.write(buffer, handler);
        }

        @Override
        public void handle_read_record_keep_alive(IRecord record) {
            // The factory returns null for ids it does not decode, so unknown message types arrive
            // here as null.
            if (record == null) {
                logger.warn("Received null record");
            } else if (record instanceof PutBase) {
            	
                PutBase<?> put = (PutBase<?>)record;
                // Removing on lookup means a second answer with the same reference number is
                // logged as an unknown request.
                GetBase get = awaitingAnswer.remove(put.getRefNum());
                
                if (get != null) {
                	
                    get.set(put);
                } else {
                    logger.error("Got answer to unknown request");
                }
                if (awaitingAnswer.isEmpty()) {
                	
                    // E.g. limit 10, ten sent and all answered: closing here lets cancel reset
                    // sentRequests and call checkQueue, which opens a new connection for anything
                    // still queued.
                    if (sentRequests == maxRequestsPerConnection) {
                    	
                        cancel("Answered maximum allowed requests - closing connection", false);
                    } else {
                    	
                        // Otherwise wait requestTimeout (50 ms); if sendRequests writes a new
                        // batch first it cancels this timer and the connection stays open.
                        cancelTimer = Asio.waitFromNowOnce(service, requestTimeout, new IHandleTimeout() {
                        	
                            @Override
                            public void handle_timeout(IOError error) {
                            	
                                // A non-OK error means the timer was cancelled, so the connection
                                // is kept.
                                if (error.isOK()) {
                                	
                                    cancel("No more requests - closing connection", false);
                                } 
                            }
                        });
                    }
                }
            } else {
                logger.warn("Received unknown record: " + record);
            }
        }

        @Override
        public void handle_keep_alive_error(IOError error, KeepAliveError type) {
        	
            // Read timeouts and other keep-alive errors both close the connection as bad, which
            // fails every awaiting request.
            cancel(type == KeepAliveError.ReadTimeout ? "Keep-alive timeout" : error, true);
        }

    }

    /**
     * Connect IO
     * 
     *
     */
    private class ConnectIO implements IHandleConnect, IHandleWrite, IHandleReadRecord {
    	
        /**
         * Each attempt owns its own socket; a retry creates a fresh ConnectIO rather than reusing
         * this one.
         */
        private final TCPSocket socket;
        private final int attempt;
        private Timer timeoutTimer;

        public ConnectIO(int attempt) {
        	
            socket = new TCPSocket(service, -5);
            this.attempt = attempt;
        }

        protected void start() {
        	
            // Set before connecting so checkQueue will not start a second attempt while this one
            // runs.
            connectState = ConnectState.connecting;
            logger.info("Connecting to " + address);
            socket.connect(address, this);
        }

        /**
         * Handle connection failure
         * 
         * @param mes
         */
        private void connectFail(Object mes) {
            // The sign-in timer and a read or write error can both report failure on the same
            // socket; only the first one, before the socket is cancelled, is handled.
            if (!socket.cancelled()) {
                socket.cancel();
                logger.info("Connect failed: " + mes);
                // On the final attempt every queued request is errored and the state returns to
                // notConnected, so the next addGet triggers a fresh attempt.
                if (attempt == connectAttemptsBeforeError) {
                	
                    logger.info("Notifying " + requestQueue.size() + " requests of error");
                    for (GetBase<?> get : requestQueue) {
                    	
                        get.setError();
                    }
                    requestQueue.clear();
                    connectState = ConnectState.notConnected;
                } else {
                	
                    // State stays connecting during the delay, so queued requests wait for the
                    // retry with attempt + 1.
                    Asio.waitFromNowOnce(service, connectRetryDelay, new IHandleTimeout() {

                        @Override
                        public void handle_timeout(IOError error) {
                        	
                            if (error.isOK()) {
                            	
                                new ConnectIO(attempt + 1).start();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void handle_connect(IOError error) {
        	
            if (error.isOK()) {
            	
                // Our SignIn carries the identifier and our keep-alive interval; the server
                // answers with its own SignIn.
                SignIn signIn = new SignIn("StoredDataProvider", identifier, 1L, keepAlive);
                socket.write(RecordWriter.allocate_and_encode(signIn), this);
            } else {
            	
                connectFail(error);
            }
        }

        @Override
        public void handle_write(IOError error) {
        	
            if (error.isOK()) {
            	
                // The reply must arrive within keepAlive; if the timer fires, connectFail cancels
                // the socket.
                timeoutTimer = Asio.waitFromNowOnce(service, keepAlive, new IHandleTimeout() {
                	
                    @Override
                    public void handle_timeout(IOError error) {
                    	
                        if (error.isOK()) {
                        	
                            connectFail("Sign-in timeout");
                        }
                    }
                });
                // Reads exactly one record, decoded with the sign-in factory rather than the data
                // factory.
                RecordReader.readOneRecord(socket, SignIn.signInFactory, this);
            } else {
            	
                connectFail(error);
            }
        }

        @Override
        public void handle_read_record(IRecord record, IOError error) {
        	
            // Stopped first so the timer cannot fail a connection whose reply has already arrived.
            timeoutTimer.cancel();
            if (!error.isOK()) {
            	
                connectFail(error);
            } else if (record instanceof SignIn) {
            	
                SignIn signIn = (SignIn)record;
                // The socket passes to a Connection that uses the server's keep-alive interval
                // from its reply.
                connection = new Connection(socket, signIn.get_keep_alive());
                connectState = ConnectState.connected;
                // The reply's custom value becomes the per-connection request limit.
                connectSuccess(signIn.custom());
            } else {
            	
                connectFail("Expecting sign-in");
            }
        }
    }

    
    
    /**
     * Static
     */
    static {
    	
        logger.info("Identifier: " + identifier);
        connectRetryDelay = GallaToDefaultConfiguration.DEFAULT_RECONNECT;
        keepAlive = GallaToDefaultConfiguration.DEFAULT_KEEPALIVE;
        timeout = GallaToDefaultConfiguration.DEFAULT_TIME_PORT;
        // Idle delay after the last answer before a connection is closed.
        requestTimeout = new Duration(50L, Duration.Unit.MILLISECONDS);

    }

    
    /**
     * Constructor
     * 
     * @param service
     * @param address
     */
    public StoredDataProviderTCP(IOService service, SocketAddress address) {
    	
        this.service = service;
        this.address = address;
    }

    
    /**
     * Cancel connection.
     * 
     * @param mes
     * @param bad
     */
    private void cancel(Object mes, boolean bad) {
    	
        // A no-op unless connected: failures while connecting go through connectFail, and a second
        // cancel of the same connection does nothing.
        if (connectState == ConnectState.connected) {
        	
            if (bad) {
                logger.warn(mes);
            } else {
                logger.info(mes);
            }
            // Every request still waiting on this connection is failed before the map is cleared.
            for (GetBase<?> get : awaitingAnswer.values()) {
            	
                get.setError();
            }
            awaitingAnswer.clear();
            connection.cancelIO();
            connection = null;
            if (cancelTimer != null) {
            	
                cancelTimer.cancel();
            }
        	// Reset so the next connection starts with its full request quota.
        	sentRequests = 0;
            connectState = ConnectState.notConnected;
            // Reconnects at once if requests queued up while this connection was busy.
            checkQueue();
        }
    }
    
    
    /**
     * Send requests.
     */
    private void sendRequests() {
    	
        // A new batch stops any pending idle close.
        if (cancelTimer != null) {
        	
            cancelTimer.cancel();
        }
        // E.g. queue 5, limit 10, already sent 8: reqs is 2, and the other 3 stay queued until
        // this connection reaches its limit, closes and checkQueue opens another.
        int reqs = Math.min(requestQueue.size(), maxRequestsPerConnection - sentRequests);
        logger.debug("Sending " + reqs + " requests");
        sentRequests += reqs;
        requestCount.addAndGet(reqs);
        List<IRecord> toSend = new ArrayList<IRecord>(reqs);
        
        // Requests leave in FIFO order, which is also reference-number order.
        while (reqs-- != 0) {
            GetBase<?> get = requestQueue.poll();
            awaitingAnswer.put(get.getRefNum(), get);
            toSend.add(get);
        }
        // The whole batch is encoded into one buffer; a write failure cancels as bad, failing
        // every awaiting request including this batch.
        connection.write(RecordWriter.allocate_and_encode(toSend), new IHandleWriteKeepAlive() {

            @Override
            public void handle_write_keep_alive(IOError error) {
            	
                if (!error.isOK()) {
                	
                    cancel(error, true);
                } 
            }
        });
    }

    /**
     * Connection successful
     * 
     * @param stored_max_req
     */
    private void connectSuccess(long stored_max_req) {
    	
        // Limit maxRequests to at most Integer.MAX_VALUE
        maxRequestsPerConnection = (int)( (stored_max_req > 0L && stored_max_req <= Integer.MAX_VALUE)? stored_max_req : Integer.MAX_VALUE );
        connectionCount++;
        // Values of 0 or less, or above Integer.MAX_VALUE, become Integer.MAX_VALUE and log as
        // unlimited; e.g. 100 stays 100.
        logger.info("Signed in to " + address + ", max requests " + (maxRequestsPerConnection==Integer.MAX_VALUE?"unlimited":maxRequestsPerConnection) + ", connection " + connectionCount);
        // Sends whatever queued up while the connection was being set up.
        checkQueue();
    }

    /**
     * Check queue
     */
    private void checkQueue() {
    	
        if (!requestQueue.isEmpty()) {
        	
            // connecting has no case, so requests wait until connectSuccess or connectFail acts on
            // the queue.
            switch (connectState) {
            
	            case notConnected:
	                new ConnectIO(1).start();
	                break;
	            case connected:
	                // At the limit nothing is sent; the last answer closes the connection and a
	                // new one carries the rest.
	                if (sentRequests < maxRequestsPerConnection) {
	                	
	                    sendRequests();
	                }
	                break;
            }
        }
    }

    /**
     * Add get
     * 
     * @param get
     */
    private <R> void addGet(final GetBase<R> get) {
    	
        // Numbering, queueing and checkQueue run inside a service callback, in the same callback
        // context as the IO handlers that touch these fields.
        service.add_custom_callback(new IHandleCustomCallback() {

            @Override
            public void handle_custom_callback() {
            	
                get.setRefNum(++requestCounter);
                requestQueue.add(get);
                checkQueue();
            }
        	});
    }

    
    /**
     * Decodes only the three Put replies; any other id yields null and is logged as a null record.
     */
    private static final IRecordFactory factory = new AbstractRecordFactory() {

        @Override
        public IRecord fromBuffer(RecordInfo header, ByteBuffer buffer) {
        	
            // Masking removes the reference number so only the message type is compared.
            switch (header.getId() & ~refNumMask) {
	            case idPutLatestData:
	                return new PutLatestData(header, buffer);
	                
	            case idPutSequenceNumber:
	                return new PutSequenceNumber(header, buffer);
	                
	            case idPutSequenceData:
	                return new PutSequenceData(header, buffer);
            }
            return null;
        }
    };

    
    /**
     * Get identifier
     */
    @Override
	public String getIdentifier() {

        return "tcp " + address;
    }

    /**
     * Get request state
     * 
     * @param reset
     */
    @Override
    public String getRequestStatus(boolean reset) {

        // With reset, the count is returned and zeroed in one atomic step.
        return "tcp:" + address + " " + (reset ? requestCount.getAndSet(0) : requestCount.get());
    }

    /**
     * Get sequence interval
     * 
     * @param descriptor
     * @param fromTime
     * @param toTime
     */
	@Override
    public SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime) {
    	
        // Returns the result of get() on the request object, which is completed by set on a
        // matching Put or by setError on a connect or connection failure.
        GetSequenceNumber future = new GetSequenceNumber(descriptor, fromTime, toTime);
        addGet(future);
        return future.get();
    }

    
    /**
     * Get sequence data
     * 
     * @param descriptor
     * @param intervals
     * @param max_count
     */
    @Override
    public SequenceDataResult getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int max_count) {

        GetSequenceData future = new GetSequenceData(descriptor, intervals, max_count);
        addGet(future);
        return future.get();
    }

    
    /**
     * Get latest data
     * 
     * @param descriptor
     */
    @Override
    public LatestDataResult getLatestData(TypeDescriptor descriptor) {

        GetLatestData future = new GetLatestData(descriptor);
        addGet(future);
        return future.get();
    }
 
    
}
