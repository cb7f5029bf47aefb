package com.gallato.util.lib.api;

import java.util.ArrayList;
import java.util.List;

/** A set of ints kept as ascending, disjoint, merged inclusive ranges. */
public class IntIntervals {

	private final List<int[]> ranges = new ArrayList<>();

	/** Adds the inclusive range first..last, merging it with ranges it overlaps or touches. */
	public void add(int first, int last) {
		int i = 0;
		while (i < ranges.size() && (long) ranges.get(i)[1] + 1 < first) {
			i++;
		}
		while (i < ranges.size() && ranges.get(i)[0] <= (long) last + 1) {
			int[] r = ranges.remove(i);
			first = Math.min(first, r[0]);
			last = Math.max(last, r[1]);
		}
		ranges.add(i, new int[] {first, last});
	}

	/** Returns the number of ranges. */
	public int size() {
		return ranges.size();
	}

	/** Returns the first value of the i-th range. */
	public int getFirst(int i) {
		return ranges.get(i)[0];
	}

	/** Returns the last value of the i-th range. */
	public int getLast(int i) {
		return ranges.get(i)[1];
	}

	public boolean contains(int n) {
		for (int[] r : ranges) {
			if (r[0] <= n && n <= r[1]) {
				return true;
			}
		}
		return false;
	}
}
