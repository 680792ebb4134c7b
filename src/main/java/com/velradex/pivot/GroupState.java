package com.velradex.pivot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The group state of an item: its distinct values in the order met, and for each value code the
 * rows that hold it.
 */
public class GroupState {
	public ReportItem item;
	public List<GroupValue> values = new ArrayList<GroupValue>();
	public Map<String, CellGroup> groups = new HashMap<String, CellGroup>();
	/**
	 * Number of selected values.
	 */
	public int activeCount = 0;
	public boolean removeBlank = false;
	public boolean dateType = false;
	public String dateFormat;

	public GroupState(ReportItem item) {
		this.item = item;
	}

	/**
	 * Adds the value once per code and records row for it; a negative row only adds the value.
	 * With removeBlank set, empty codes are skipped.
	 */
	public void addValue(String code, String text, String value, int row, String style) {
		if (removeBlank && (code == null || code.equals(""))) {
			return;
		}
		CellGroup group = groups.get(code);
		if (group == null) {
			GroupValue cv = new GroupValue();
			cv.code = code;
			cv.text = text;
			cv.value = value;
			cv.style = style;
			cv.fieldKey = code;
			cv.sortKey = code;
			group = new CellGroup(cv);
			groups.put(code, group);
			values.add(cv);
			activeCount++;
		}
		if (row > -1) {
			group.indexes.add(row);
		}
	}

	public List<GroupValue> cellValues() {
		return values;
	}

	public int size() {
		return values.size();
	}

	public GroupValue get(int i) {
		return values.get(i);
	}

	public GroupValue itemAt(int i) {
		return (i > -1 && i < values.size()) ? values.get(i) : null;
	}

	/**
	 * Removes the first value whose text is the given one, with its rows.
	 */
	public void removeItem(String text) {
		for (int i = 0; i < values.size(); i++) {
			GroupValue cv = values.get(i);
			if (text == null ? cv.text == null : text.equals(cv.text)) {
				values.remove(i);
				groups.remove(cv.code);
				if (cv.selected) {
					activeCount--;
				}
				return;
			}
		}
	}

	/**
	 * The rows holding the value with this code; empty when there is none.
	 */
	public RowIndexSet select(String code) {
		CellGroup group = groups.get(code);
		return group != null ? group.indexes : new RowIndexSet();
	}

	public SearchResult find(String code) {
		RowIndexSet rows = select(code);
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < rows.count(); i++) {
			list.add(rows.valueAt(i));
		}
		return new SearchResult(list);
	}

	public boolean contains(String code, Integer row) {
		CellGroup group = groups.get(code);
		return group != null && row != null && group.indexes.contains(row);
	}
}
