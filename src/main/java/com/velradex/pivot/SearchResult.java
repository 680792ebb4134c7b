/*
 * Wraps the row positions found for one value; a null list becomes an empty one, so count() then
 * returns zero.
 */
package com.velradex.pivot;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows found for one value.
 */
public class SearchResult {
	private final List<Integer> rows;

	public SearchResult(List<Integer> rows) {
		this.rows = rows != null ? rows : new ArrayList<Integer>();
	}

	public int count() {
		return rows.size();
	}

	public List<Integer> getRows() {
		return rows;
	}
}
