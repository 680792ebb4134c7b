package com.velradex.pivot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The row indexes that hold one value, in the order they were added.
 */
public class RowIndexSet {
	private final List<Integer> rows = new ArrayList<Integer>();
	private final Set<Integer> lookup = new HashSet<Integer>();

	public void add(int row) {
		if (lookup.add(row)) {
			rows.add(row);
		}
	}

	public boolean contains(int row) {
		return lookup.contains(row);
	}

	public int count() {
		return rows.size();
	}

	public int valueAt(int i) {
		return rows.get(i);
	}
}
