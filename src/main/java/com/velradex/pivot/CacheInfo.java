package com.velradex.pivot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of a cube query: the report items in column order and the data rows, one value per
 * column. An optional filter restricts the rows the grid is built from.
 */
public class CacheInfo {
	public List<ReportItem> items = new ArrayList<ReportItem>();
	public List<List<RowValue>> rows = new ArrayList<List<RowValue>>();
	/**
	 * Column index by item uid, field name or name.
	 */
	public Map<String, Integer> lookupValues = new HashMap<String, Integer>();
	/**
	 * Row index by row key.
	 */
	public Map<String, Integer> keyIndex = new HashMap<String, Integer>();
	public Map<Integer, Integer> rowAliases = null;
	public boolean precomputed = false;
	private List<Integer> filter = null;

	/**
	 * Appends a column for the item; the first column registered under a key keeps it.
	 */
	public void add(ReportItem item) {
		items.add(item);
		Integer column = Integer.valueOf(items.size() - 1);
		register(item.uid, column);
		register(item.fieldName, column);
		String name = item.getName();
		register(name, column);
		if (name != null) {
			register(name.replaceAll(" ", ""), column);
		}
	}

	private void register(String key, Integer column) {
		if (key != null && !key.equals("") && !lookupValues.containsKey(key)) {
			lookupValues.put(key, column);
		}
	}

	public List<List<RowValue>> getRows() {
		return rows;
	}

	/**
	 * The rows the grid is built from: all rows, or only those the filter selects, in its order.
	 */
	public List<List<RowValue>> getItems() {
		if (filter == null) {
			return rows;
		}
		List<List<RowValue>> selected = new ArrayList<List<RowValue>>();
		for (int i = 0; i < filter.size(); i++) {
			selected.add(rows.get(filter.get(i)));
		}
		return selected;
	}

	/**
	 * Restricts the rows to the given indexes; null takes all rows again.
	 */
	public void setFilter(List<Integer> rowIndexes) {
		this.filter = rowIndexes;
	}

	public void dispose() {
		items.clear();
		rows.clear();
		lookupValues.clear();
		keyIndex.clear();
		filter = null;
	}
}
