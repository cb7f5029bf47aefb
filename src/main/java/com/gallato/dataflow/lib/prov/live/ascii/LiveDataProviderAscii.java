/*
 * Replays a recorded text dump as a live data source: each line is read, parsed and handed to the
 * subscribed listener, then the next read is scheduled on a one-shot timer after the recorded gap
 * divided by the speedup. Reading and every change to listeners, subscriptions and state run as
 * callbacks on the IOService, so those calls are queued rather than applied at once. Connection
 * lines toggle the online state that gates data lines, and end of input sends a stop message for
 * each event seen.
 */
package com.gallato.dataflow.lib.prov.live.ascii;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleCustomCallback;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IOError;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.Timer;
import com.gallato.dataflow.lib.api.data.DataHelper;
import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.dataflow.lib.api.data.IData;
import com.gallato.dataflow.lib.api.live.IConnectionListener;
import com.gallato.dataflow.lib.api.live.ILiveDataListener;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.live.ITimeOfServer;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.prov.live.provider.Subscriptions;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class LiveDataProviderAscii
implements ILiveDataProvider
{
    private static final Logger logger = Logger.getLogger(LiveDataProviderAscii.class);
    private final BufferedReader reader;
    private final IOService service;
    private final Subscriptions subs = new Subscriptions();
    private final List<IConnectionListener> connectionListeners = new LinkedList<IConnectionListener>();
    /**
     * Every event UUID found on a data line while online, including lines of unhandled type; used
     * only to address the end-of-input stop messages.
     */
    private final Set<UUID> events = new HashSet<UUID>();
    
    /* 1: normal speed
     * 2: 2x speed of recorded data
     * ...
     * 100: 100x speed of recorded data
     */
    private static final long speedup = 100; 
    /**
     * Pending one-shot read; null before the first read and after end of input, which is how
     * unsubscribe knows whether there is anything to pause.
     */
    private Timer timer;
    private long currentTime = -1;
    private boolean online = false;
    /** Set when the last subscription paused the replay; the next subscribe resumes it. */
    private boolean paused = false;
    
    public LiveDataProviderAscii(IOService service, File dumpfile) 
    throws FileNotFoundException
    {
	this.service = service;
	this.reader = new BufferedReader(new FileReader(dumpfile));

	service.add_custom_callback(customCallback);
    }

    @Override
    public String getIdentifier() 
    {
	return "Ascii";
    }

    /**
     * Reports the machine's current UTC time, not the replay position held in currentTime.
     */
    @Override
    public void getTimeOfServer(ITimeOfServer callback) 
    {
	// return current time
	callback.gotTimeOfServer(TimeUtils.getUTCTime(), 0L);
    }

    @Override
    public void addConnectionListener(final IConnectionListener listener) 
    {
	// If a connected line has already been replayed, the new listener is told connected at once,
	// since it would otherwise miss that event.
	service.add_custom_callback(new IHandleCustomCallback() {
	    @Override
	    public void handle_custom_callback() {
		connectionListeners.add(listener);
		if (online) {
		    listener.connected();
		}
	    }
	});
    }

    @Override
    public void removeConnectionListener(final IConnectionListener listener) 
    {
	service.add_custom_callback(new IHandleCustomCallback() {
	    @Override
	    public void handle_custom_callback() {
		connectionListeners.remove(listener);
	    }
	});
    }

    @Override
    public void subscribe(final TypeDescriptor descriptor, final ILiveDataListener listener) 
    {
	service.add_custom_callback(new IHandleCustomCallback() {
	    @Override
	    public void handle_custom_callback() {
		try {
		    subs.setListener(descriptor, listener);
		    // Resuming reads the next line immediately, without the wait the cancelled timer held,
		    // and scheduling continues from there.
		    if (paused) {
			paused = false;
			read_and_process_line();
		    }
		} catch (Subscriptions.AlreadySet ex) {
		    logger.warn(null, ex);
		}
	    }
	});
    }

    @Override
    public void unsubscribe(final TypeDescriptor descriptor) 
    {
	service.add_custom_callback(new IHandleCustomCallback() {
	    @Override
	    public void handle_custom_callback() {
		try {
		    subs.clearListener(descriptor);
		    // Pacing pauses once the last subscription is removed, until the next subscribe.
		    if (subs.isEmpty() && timer != null) {
			timer.cancel();
			paused = true;
		    }
		} catch (Subscriptions.NotSet ex) {
		    logger.warn(null, ex);
		}
	    }
	});
    }

    @Override
    public boolean isLiveConnected() {
	return true;
    }
    
    /**
     * Turns pairs of hex digits into bytes, e.g. "0aff" gives {10, -1}: 0*16+10 = 10, and 15*16+15
     * = 255, shifted to -1 to fit a signed byte; a trailing odd digit is dropped.
     */
    private static byte[] hexStringToBytes(String st) 
    {
	byte[] bytes = new byte[st.length()/2];

	for (int i = 0; i+1 < st.length(); i += 2) {
	    int v = Character.digit(st.charAt(i), 16) * 16 + Character.digit(st.charAt(i+1), 16);

	    if (v >= 128) {
		v -= 256;
	    }
	    
	    bytes[i / 2] = (byte)v;
	}

	return bytes;
    }

    /**
     * Reads one line; queued once by the constructor, so replay starts only when the service runs
     * its callbacks.
     */
    private final IHandleCustomCallback customCallback = new IHandleCustomCallback() {
	@Override
	public void handle_custom_callback() {
	    read_and_process_line();
	}
    };

    /**
     * Processes one line and schedules the next read after delta / speedup milliseconds; with
     * speedup 100, recorded times 1000 and 6000 give delta 5000 and a 50 ms wait, and gaps under
     * 100 wait 0.
     */
    private void read_and_process_line()
    {
	String line = readline();
	long delta;

	if (line != null) {
	    try {
		delta = process_line(line);
	    } catch (IllegalArgumentException ex) {
		// A malformed field (number, date or UUID) makes the line ignored, like any other.
		logger.warn("Ignored: " + line);
		delta = 0;
	    }

	    timer = Asio.waitFromNowOnce(service, new Duration(delta / speedup, Duration.Unit.MILLISECONDS), handleTimeout);
	} else {
		// At end of input, every event seen so far gets a "LIVE STOP" message under its event-only
		// descriptor with type 50. No further line is scheduled, and nothing is left to pause.
		timer = null;
		byte[] data = DataHelper.dataToBytes(new DataOnlineMessage(TimeUtils.getUTCTime(), 0, null, null, "LIVE STOP", null));

		for (UUID event : events) {
		    final ILiveDataListener listener = subs.getListener(new TypeDescriptor(event, DataTypes.ONLINE_MESSAGES));

		    if (listener != null) {
			listener.liveData(data);
		    }
		}
	}
    }

    private final IHandleTimeout handleTimeout = new IHandleTimeout() {
	@Override
	public void handle_timeout(IOError error) {
	    // Only an OK timeout reads on; any other result ends the chain of scheduled reads.
	    if (error.isOK()) {
		read_and_process_line();
	    }
	}
    };

    /**
     * Parse one line of recorded live data and trigger listeners.
     */
    private long process_line(String line)
    {
	line = line.trim();

	if (line.isEmpty()) {
	    return 0;
	}

	String[] items = line.split(" ");
	long delta = 0;
	
	if (items.length >= 1) {
	    // A non-numeric first field throws NumberFormatException, and the line is ignored.
	    long time = Long.parseLong(items[0]);
	    // The first timed line waits 0. An ignored line still moves currentTime but returns 0, so
	    // its gap is skipped: 1000, an ignored 3000, then 6000 waits only for 3000.
	    delta = (currentTime <= 0 ? 0 : time - currentTime);
	    currentTime = time;
	}

	// A connected line while already online, or disconnected while offline, falls through, fails
	// the 6-to-8 field check and is logged as ignored.
	if (items.length == 2 && "connected".equalsIgnoreCase(items[1]) && 
	    !online) 
	{
	    online = true;
	    for (IConnectionListener listener : connectionListeners) {
		listener.connected();
	    }
	    return delta;

	} else if (items.length == 2 && "disconnected".equalsIgnoreCase(items[1]) && 
	    online) 
	{
	    online = false;
	    for (IConnectionListener listener : connectionListeners) {
		    listener.disconnected();
	    }
	    return delta;

	}
	
	// Data fields are: time, hex type, date, time of day, sequence number or latest id, event
	// UUID, then an optional race UUID and an optional hex payload.
	if (online && items.length >= 6 && items.length <= 8) {
	    int type = Integer.parseInt(items[1], 16);
	    long sampletime = TimeUtils.parseDate(items[2] + " " + items[3]).getTime();
	    UUID event = UUID.fromString(items[5]);
	    // The seventh field counts as a race only with 36 characters and '-' at index 8, otherwise
	    // it is the payload; with 6 fields, or 8 without a race, the payload is null.
	    UUID race = (items.length >= 7) ? (items[6].length() == 36 && items[6].charAt(8) == '-' ? UUID.fromString(items[6]) : null) : null;
	    byte[] bytes = (race == null && items.length == 7) ? hexStringToBytes(items[6]) : ((race != null && items.length == 8) ? hexStringToBytes(items[7]) : null);

	    IData data = null;

	    // Types that are neither sequence-time nor latest still record their event but are logged
	    // as ignored.
	    if (DataTypes.isSequenceTimeType(type)) {
		long seq = Long.parseLong(items[4]);
		data = new DataSequenceTimeBytes(seq, sampletime, bytes);
	    } else if (DataTypes.isLatestType(type)) {
		    UUID id = UUID.fromString(items[4]);
		    data = new DataLatestBytes(id, sampletime, bytes);
	    }

	    events.add(event);

	    if (data != null) {
		byte[] databytes = DataHelper.dataToBytes(data);
		// The listener is looked up by event, race when present, and type; a line with no
		// subscriber is parsed and then dropped.
		final ILiveDataListener listener = (race != null) ? subs.getListener(new TypeDescriptor(event, race, type)) : subs.getListener(new TypeDescriptor(event, type));

		if (listener != null) {
		    listener.liveData(databytes);
		}

		return delta;
	    }
	}
	logger.warn("Ignored: " + line);
	return 0;
    }

    /**
     * Return line of read data or null if end of stream reached.
     */
    private String readline()
    {
	String line = null;

	// At end of input or on a read error the reader is closed and null is returned, so both cases
	// lead to the stop messages.
	try {
	    line = reader.readLine();
	    if (line == null) {
		reader.close();
	    }
	} catch (IOException ex) {
	    logger.error(null, ex);
	    try {
		reader.close();
	    } catch (IOException ex2) {
		// ignore
	    }
	}
	
	return line;
    }

}
