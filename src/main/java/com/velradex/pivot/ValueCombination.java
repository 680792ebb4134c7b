package com.velradex.pivot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One distinct combination of group values, with the data rows that hold it.
 */
public class ValueCombination {
	public List<RowValue> cellValues;
	public List<Integer> items;
	/**
	 * Row keys the combination selects, or null.
	 */
	public Map<Integer, Integer> valueMap;
	/**
	 * Cached join of the rows of several entries, and the row-to-position map built with it.
	 */
	public List allMembers;
	public Map indexMap;

	public ValueCombination(List<RowValue> cellValues, List<Integer> items, HashMap<Integer, Integer> valueMap) {
		this.cellValues = cellValues;
		this.items = items;
		this.valueMap = valueMap;
	}

	/**
	 * Takes in the rows and row keys of another combination with the same key.
	 */
	public void merge(List<RowValue> cellValues, List<Integer> items, HashMap<Integer, Integer> valueMap) {
		for (int i = 0; i < items.size(); i++) {
			if (!this.items.contains(items.get(i))) {
				this.items.add(items.get(i));
			}
		}
		if (valueMap != null) {
			if (this.valueMap == null) {
				this.valueMap = new HashMap<Integer, Integer>();
			}
			this.valueMap.putAll(valueMap);
		}
		this.allMembers = null;
		this.indexMap = null;
	}
}
