package com.gallato.stubs;

import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.AbstractStoreDataProvider;
import com.gallato.dataflow.lib.api.stored.LatestDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;
import com.gallato.util.lib.api.IntIntervals;
import com.gallato.util.lib.api.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN, for tests and the README example only: replaces the stored-data server that
 * StoredDataTcpBridge fronts, which this project does not have. It loads a recorded dump in the
 * live replay's line format ("time hextype date time seq-or-id event [race] [hexpayload]";
 * "connected"/"disconnected" and other lines are skipped) and answers the three stored queries.
 */
public class DumpStoredDataProvider extends AbstractStoreDataProvider {

	private final Map<TypeDescriptor, List<DataSequenceTimeBytes>> sequences = new HashMap<TypeDescriptor, List<DataSequenceTimeBytes>>();
	private final Map<TypeDescriptor, Map<UUID, DataLatestBytes>> latest = new HashMap<TypeDescriptor, Map<UUID, DataLatestBytes>>();
	private final AtomicInteger requests = new AtomicInteger();

	/** Loads the dump; sequence items are expected in ascending sequence order. */
	public DumpStoredDataProvider(File dump) throws IOException {
		for (String line : Files.readAllLines(dump.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split(" ");
			if (f.length < 6 || f.length > 8) {
				continue;
			}
			int type = Integer.parseInt(f[1], 16);
			long time = TimeUtils.parseDate(f[2] + " " + f[3]).getTime();
			UUID race = f.length >= 7 && f[6].length() == 36 ? UUID.fromString(f[6]) : null;
			int p = race == null ? 6 : 7;
			byte[] bytes = f.length > p ? hex(f[p]) : null;
			TypeDescriptor d = new TypeDescriptor(UUID.fromString(f[5]), race, type);
			if (DataTypes.isSequenceTimeType(type)) {
				if (!sequences.containsKey(d)) {
					sequences.put(d, new ArrayList<DataSequenceTimeBytes>());
				}
				sequences.get(d).add(new DataSequenceTimeBytes(Long.parseLong(f[4]), time, bytes));
			} else if (DataTypes.isLatestType(type)) {
				if (!latest.containsKey(d)) {
					latest.put(d, new LinkedHashMap<UUID, DataLatestBytes>());
				}
				UUID id = UUID.fromString(f[4]);
				latest.get(d).put(id, new DataLatestBytes(id, time, bytes));
			}
		}
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private List<DataSequenceTimeBytes> items(TypeDescriptor d) {
		requests.incrementAndGet();
		List<DataSequenceTimeBytes> l = sequences.get(d);
		return l == null ? new ArrayList<DataSequenceTimeBytes>() : l;
	}

	@Override
	public String getIdentifier() {
		return "dump";
	}

	@Override
	public String getRequestStatus(boolean reset) {
		return "dump " + (reset ? requests.getAndSet(0) : requests.get());
	}

	@Override
	public SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime) {
		int first = Integer.MAX_VALUE, last = -1;
		for (DataSequenceTimeBytes d : items(descriptor)) {
			if (d.getTime() >= fromTime && d.getTime() <= toTime) {
				first = Math.min(first, (int) d.getSequenceNumber());
				last = Math.max(last, (int) d.getSequenceNumber());
			}
		}
		return last < 0 ? new SequenceNumberResult(0, -1) : new SequenceNumberResult(first, last);
	}

	@Override
	public SequenceDataResult getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int max_count) {
		List<DataSequenceTimeBytes> r = new ArrayList<DataSequenceTimeBytes>();
		for (DataSequenceTimeBytes d : items(descriptor)) {
			if (r.size() < max_count && intervals.contains((int) d.getSequenceNumber())) {
				r.add(d);
			}
		}
		return new SequenceDataResult(r);
	}

	@Override
	public LatestDataResult getLatestData(TypeDescriptor descriptor) {
		requests.incrementAndGet();
		Map<UUID, DataLatestBytes> m = latest.get(descriptor);
		return new LatestDataResult(m == null ? new ArrayList<DataLatestBytes>() : new ArrayList<DataLatestBytes>(m.values()));
	}
}
