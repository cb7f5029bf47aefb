/*
 * Runs one client session on the bridge in order. The constructor reads exactly one sign-in
 * record, handle_read_record checks it and writes the bridge's sign-in, and handle_write then
 * starts the keep-alive reader and writer that deliver requests. Each query runs on the executor
 * because provider queries block, and its answer goes back to the I/O service before send writes
 * it. close alone cancels the I/O and tells the listener.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.IHandleWrite;
import com.gallato.asio.lib.api.IOError;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.protocol.GallaToDefaultConfiguration;
import com.gallato.asio.lib.api.protocol.SignIn;
import com.gallato.asio.lib.api.protocol.session.IHandleKeepAliveError;
import com.gallato.asio.lib.api.protocol.session.IHandleReadRecordKeepAlive;
import com.gallato.asio.lib.api.protocol.session.RecordReaderKeepAlive;
import com.gallato.asio.lib.api.protocol.session.WriterKeepAlive;
import com.gallato.asio.lib.api.record.IHandleReadRecord;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.RecordReader;
import com.gallato.asio.lib.api.record.RecordWriter;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.SystemUtils;
import com.gallato.util.lib.api.autolog.Logger;

import java.util.concurrent.Executor;

/**
 * The bridge's side of one connection: reads the client's sign-in and answers with its own, then
 * answers each request through the provider on the executor and writes the answer from the
 * service's thread. It sends at most requestLimit answers (if above 0) and closes after the last
 * one is written, or on any error.
 */
class IncomingConnection implements IHandleReadRecord, IHandleWrite, IHandleReadRecordKeepAlive, IHandleKeepAliveError {

    /** Told once when the connection has closed. */
    interface CloseListener {
        void closed();
    }

    private static final Logger logger = Logger.getLogger(IncomingConnection.class);
    private static final StoredRecordFactory factory = new StoredRecordFactory();

    private final TCPSocket socket;
    private final IOService service;
    private final int number;
    private final int requestLimit;
    private final IStoredDataProvider provider;
    private final Executor executor;
    private final CloseListener listener;
    private Duration clientKeepAlive;
    private RecordReaderKeepAlive reader;
    private WriterKeepAlive writer;
    /**
     * Counts answers handed to the writer; it rises when each write starts, not when it completes.
     */
    private int answered = 0;
    private boolean closed = false;

    /** Starts reading the client's sign-in. */
    IncomingConnection(TCPSocket socket, int number, int requestLimit, IStoredDataProvider provider, Executor executor, CloseListener listener) {
        this.socket = socket;
        this.service = socket.getService();
        this.number = number;
        this.requestLimit = requestLimit;
        this.provider = provider;
        this.executor = executor;
        this.listener = listener;
        RecordReader.readOneRecord(socket, SignIn.signInFactory, this);
    }

    @Override
    public void handle_read_record(IRecord record, IOError error) {
        if (!error.isOK() || !(record instanceof SignIn)) {
            close(error.isOK() ? "Expecting sign-in" : error);
        } else {
            clientKeepAlive = ((SignIn) record).get_keep_alive();
            SignIn signIn = new SignIn("StoredDataTcpBridge", SystemUtils.globalUUID.toString(), requestLimit, GallaToDefaultConfiguration.DEFAULT_KEEPALIVE);
            socket.write(RecordWriter.allocate_and_encode(signIn), this);
        }
    }

    @Override
    public void handle_write(IOError error) {
        if (!error.isOK()) {
            close(error);
        } else if (!closed) {
            reader = new RecordReaderKeepAlive(socket, factory, this, this, GallaToDefaultConfiguration.DEFAULT_TIME_PORT.inMillis());
            writer = new WriterKeepAlive(socket, this, clientKeepAlive.inMillis());
        }
    }

    @Override
    public void handle_read_record_keep_alive(IRecord record) {
        if (!(record instanceof GetBase)) {
            // Unknown records are skipped and the connection stays open.
            logger.warn("[" + number + "] Received unknown record: " + record);
            return;
        }
        final GetBase<?> get = (GetBase<?>) record;
        // If the executor runs tasks in parallel, answers may leave in a different order than the
        // requests; each carries its request's reference number.
        executor.execute(() -> {
            final PutBase<?> put = get.answer(provider);
            // Hands the answer back so send runs among the service's own callbacks instead of on
            // the executor's thread.
            service.add_custom_callback(() -> send(put));
        });
    }

    private void send(PutBase<?> put) {
        // With requestLimit 3, answers 1 to 3 are written and later ones are dropped; a limit of 0
        // or below means no limit.
        if (!closed && (requestLimit <= 0 || answered < requestLimit)) {
            // The value is captured so the completion callback checks this answer's number, not
            // the counter's value at completion.
            final int count = ++answered;
            writer.write(RecordWriter.allocate_and_encode(put), error -> {
                if (!error.isOK()) {
                    close(error);
                } else if (count == requestLimit) {
                    close("Answered " + count + " requests - closing");
                }
            });
        }
    }

    @Override
    public void handle_keep_alive_error(IOError error, KeepAliveError type) {
        close(type == KeepAliveError.ReadTimeout ? "Keep-alive timeout" : error);
    }

    private void close(Object mes) {
        if (!closed) {
            closed = true;
            logger.info("[" + number + "] Connection closed: " + mes);
            // reader and writer are created together, so before keep-alive starts only the socket
            // needs cancelling.
            if (reader != null) {
                reader.cancel();
                writer.cancel();
            } else {
                socket.cancel();
            }
            listener.closed();
        }
    }
}
