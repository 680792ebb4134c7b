package com.velradex.pivot;

import com.velradex.numeric.NumericValue;
import com.velradex.report.model.filter.FilterCondition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the output cells of a pivot and the per-column figures built from them. Rows before
 * firstRow are headers, and columns before firstDataRow are leading label columns.
 */
public class PivotTable {

	private PivotContext pivotContext;

	// The conditions that each data row must meet
	public List<FilterCondition> dataSources;

	private RenderContext context;

	private boolean caseSensitive = false;

	public String caption = null;

	public String label = null;

	private int depth = 0;

	// The row position where the first record starts
	public int firstRow;

	// The column position where the data starts
	public int firstDataRow;

	private int layoutMode = 0;

	private String cacheKey = null;

	private List<ReportItem> colColumns;

	private List<ReportItem> columnSpecs;

	private List<ReportItem> colHeaders;

	// The output cells
	public List<List<Cell2>> cells;

	public List<ReportItem> columns;

	private int cellCount;

	public int columnCount = 0;

	private List<GroupLevel> levels;

	private HashMap<String, CellStyle> aliasMap;

	private boolean expanded = false;

	/**
	 * Builds every combination of the values of the given items. Each result is in the same
	 * order as the input list of report items.
	 * @param position The data row that fixed values are taken from
	 * @param items A set of fields
	 * @return A list of all the possible combinations
	 */
	private List<List<CellValue2>> buildCombinations(int position, List<ReportItem> items) {
		// Each combination holds one value per item, in item order.
		List<List<CellValue2>> cardinality = new ArrayList<List<CellValue2>>();
		int multiplier = 1;
		// Get the cardinality of each item
		for (int i=0; i<items.size(); i++) {
			if (items.get(i).type == 62 && items.get(i).options.size() > 0) {
				multiplier *= items.get(i).table.activeCount;
			} else if (items.get(i).type == 71 || (items.get(i).type == 22 && items.get(i).valueType == 112)) {
				multiplier *= Math.max(1, items.get(i).filterItems.size() + ((items.get(i).blankLabel != null && !items.get(i).blankLabel.equals("")) ? 1: 0));
			}
		}
		// An item with no active entries makes the product zero, so no combination can exist.
		if (multiplier == 0) {
			return cardinality;
		}
		// Create the empty combinations
		for (int i=0; i<multiplier; i++) {
			List<CellValue2> rowList = new ArrayList<CellValue2>();
			for (int j=0; j<items.size(); j++) {
				rowList.add(null);
			}
			cardinality.add(rowList);
		}
		if (pivotContext == null) {
			for (int i=0; i<items.size(); i++) {
				int combinations = 0;
				if (items.size() > i + 1) {
					for (int j=i+1; j<items.size(); j++) {
						if (j == i + 1) {
							combinations = items.get(j).table.size();
						} else {
							combinations *= items.get(j).table.size();
						}
					}
				} else {
					combinations = 1;
				}
				if (layoutMode == 1 && columnSpecs.size() > 0) {
					int total = combinations * columnSpecs.size();
				}
			}
		} else {
			// With no data rows the combinations are returned with every slot still null.
			if (pivotContext.getData() == null || pivotContext.getData().size() == 0) {
				return cardinality;
			}
			// Generate each combination
			boolean addRecord = false;
			List<Integer> filterPositions = new ArrayList<Integer>();
			int multiple = 1;
			for (int i=0; i<items.size(); i++) {
				ReportItem ritem = items.get(i);
				if (ritem.type == 62 && ritem.options.size() > 0) {
					// Column Input
					List<String> tempList = new ArrayList<String>();
					for (int j=0; j<ritem.table.size(); j++) {
						BindingEntry colItem = ritem.table.get(j);
						if (colItem != null && colItem.selected ) {
							tempList.add(colItem.value);
						}
					}
					if (tempList.size() == 0) {
						return cardinality;
					}
					// Add each item with the correct multiple
					int mod = (cardinality.size() / multiple);
					for (int j=0; j<cardinality.size(); j++) {
						// The combinations form a mixed-radix count in which earlier items change
						// slowest. With 6 combinations and a first item of 2 values, mod is 6 and
						// j*2/6 gives 0,0,0,1,1,1. A second item of 3 values then has multiple 2
						// and mod 3, and cycles 0,1,2,0,1,2.
						String ins1 = (String)tempList.get((int)Math.floor((j * tempList.size()) / mod) % tempList.size());
						CellValue2 lval = new CellValue2(ritem);
						lval.text = ins1;
						cardinality.get(j).set(i, lval);
					}
					// The step uses activeCount, the figure the combination count was multiplied
					// by, so later items only cycle evenly when it equals the number of selected
					// table entries.
					multiple = multiple * ritem.table.activeCount;
				} else if (pivotContext.precomputed == false && (ritem.type == 71 || (ritem.type == 22 && ritem.valueType == 112 ))) {
					// Field field
					List<String> tempList = new ArrayList<String>();
					int listSize = ritem.filterItems.size();
					addRecord = true;
					filterPositions.add(i);
					if (ritem.blankLabel != null && !ritem.blankLabel.equals("")) {
						listSize = listSize + 1;
					}
					for (int j=0; j<ritem.filterItems.size(); j++) {
						tempList.add(ritem.filterItems.get(j).value);
					}

					// Add the blank value at the end
					if (ritem.blankLabel != null && !ritem.blankLabel.equals("")) {
						tempList.add(ritem.blankLabel);
					}

					// Add each item with the correct multiple
					int mod = (cardinality.size() / multiple);
					for (int j=0; j<cardinality.size(); j++) {
						CellValue2 lval = new CellValue2(ritem);
						// Positions past the filter items land on the blank label appended last.
						// Those combinations keep a null filterItem, so hasConflict compares their
						// text instead.
						int pos = (int)Math.floor((j * tempList.size()) / mod) % tempList.size();
						if (ritem.filterItems.size() > pos) {
							lval.filterItem = ritem.filterItems.get(pos);
						}
						lval.text = tempList.get(pos);
						cardinality.get(j).set(i, lval);
					}
					multiple = multiple * tempList.size();
				} else if (pivotContext.precomputed == false && (ritem.type == 22 && ritem.valueType == 113)) {
					// Text field
					if (ritem.columnIndices.size() > 0)  {
						CellValue2 lval = pivotContext.getData().get(position).get(ritem.columnIndices.get(0));
						for (int j=0; j<cardinality.size(); j++) {
							cardinality.get(j).set(i, lval);
						}
						multiple = multiple * 1;
					} else if (ritem.sources.size() > 0) {
						for (int j=0; j<cardinality.size(); j++) {
							if (ritem.sources.get(0).columnIndices.size() > 0) {
								cardinality.get(j).set(i, pivotContext.getData().get(position).get(ritem.sources.get(0).columnIndices.get(0)));
							}
						}
					}
					multiple = multiple * 1;
				} else if (pivotContext.precomputed == false && (ritem.type == 22 && ritem.valueType == 114 )) {
					// Number field
					if (ritem.columnIndices.size() > 0)  {
						for (int j=0; j<cardinality.size(); j++) {
							CellValue2 val = pivotContext.getData().get(position).get(ritem.columnIndices.get(0));
							if (ritem.convertValues) {
								val = ritem.convert(val, true, true);
							}
							// Each combination gets its own copy here, while the text and other
							// branches share one value object across all combinations.
							cardinality.get(j).set(i, CellValue2.copy(val));
						}
					} else if (ritem.sources.size() > 0) {
						for (int j=0; j<cardinality.size(); j++) {
							if (ritem.sources.get(0).columnIndices.size() > 0) {
								CellValue2 val = pivotContext.getData().get(position).get(ritem.sources.get(0).columnIndices.get(0));
								cardinality.get(j).set(i, CellValue2.copy(val));
							}
						}
					}
					multiple = multiple * 1;
				} else if (ritem.type == 22 && ritem.valueType == 115) {
					if (ritem.columnIndices.size() > 1)  {
						// Datetime field
						CellValue2 dateItem = pivotContext.getData().get(position).get(ritem.columnIndices.get(0));
						CellValue2 timeItem = pivotContext.getData().get(position).get(ritem.columnIndices.get(1));
						// Date and time are joined with ';' here, and filterRowIndices cuts the
						// search key back at the first ';'.
						dateItem.text = dateItem.text + ";" + timeItem.text;
						for (int j=0; j<cardinality.size(); j++) {
							cardinality.get(j).set(i, dateItem);
						}
					}
					multiple = multiple * 1;
				} else {
					if (ritem.columnIndices.size() > 0)  {
						CellValue2 lval = pivotContext.getData().get(position).get(ritem.columnIndices.get(0));
						for (int j=0; j<cardinality.size(); j++) {
							cardinality.get(j).set(i, lval);
						}
						multiple = multiple * 1;
					} else {
						for (int j=0; j<cardinality.size(); j++) {
							cardinality.get(j).set(i, new CellValue2(null));
						}
						multiple = multiple * 1;
					}
				}
			}

			// filter records that don't match
			if (addRecord == true) {
				// Walks backwards so removals do not shift the entries still to be checked.
				for (int i=cardinality.size()-1; i>=0; i--) {
					// check if the item has a match, if not, remove it
					if (hasConflict(cardinality.get(i), filterPositions)) {
						cardinality.remove(i);
					}
				}
			}
		}
		return cardinality;
	}

	/**
	 * Checks the values at the given positions against the values of their linked items
	 * @param item The combination of values
	 * @param filterPositions The positions of the field values in the combination
	 */
	private boolean hasConflict(List<CellValue2> item, List<Integer> filterPositions) {
		boolean conflict = false;
		for (int i=0; i<filterPositions.size(); i++) {
			int position = filterPositions.get(i);
			// find the FilterItem of the value at this position
			ReportItem ritem = item.get(position).item;
			FilterItem filterItem = null;
			for (int j=0; j<ritem.filterItems.size(); j++) {
				String key1 = ritem.filterItems.get(j).value + "_" + ritem.filterItems.get(j).key;
				String key2 = item.get(position).text;
				if (item.get(position).filterItem != null) {
					key2 = item.get(position).filterItem.value + "_" + item.get(position).filterItem.key;
				}
				// The combination value is keyed by value and key when it carries a filter item,
				// otherwise by its text, so the blank label matches no filter item.
				if (key1.equals(key2)) {
					filterItem = ritem.filterItems.get(j);
					break;
				}
			}
			boolean hasLabel = (ritem.blankLabel != null && !ritem.blankLabel.equals("") ? true : false);
			boolean hasBlankMatch = (hasLabel == true && ritem.blankLabel.equals(item.get(position).text));
			boolean hasMatch = false;
			if (!hasBlankMatch) {
				// Look for values of the linked item in the combination
				for (int j=0; j<item.size(); j++) {
					if (j != position && item.get(j).item != null) {
						if (item.get(j).item.name.equals(ritem.sources.get(0).name)) {
							hasMatch = true;
							CellValue2 val = item.get(j);
							// A value of the linked item that the filter item matches counts as a
							// conflict, and buildCombinations then drops the combination.
							boolean matchFound = filterItem.matches(val.text, val.rawValue);
							if (matchFound) {
								conflict = true;
								break;
							}
						}
					}
				}
				// When the combination holds no value of the linked item, nothing can conflict.
				if (hasMatch == false) {
					conflict = false;
				}
				if (conflict) {
					break;
				}
			}
		}
		return conflict;
	}

	/**
	 * Collects the row keys of the selected options of the given items
	 * @param rowcombo The combination of values
	 * @param table1 The report items of the combination
	 * @return The row keys, or null if no item selects all
	 */
	private HashMap<Integer, Integer> collectKeyMap(List<CellValue2> rowcombo, List<ReportItem> table1) {
		// Stays null unless some item selects all or is linked to one that does.
		HashMap<Integer, Integer> keyMap = null;
		for (int i=0; i<table1.size(); i++) {
			if (table1.get(i).selectAll) {
				if (keyMap == null) {
					keyMap = new HashMap<Integer, Integer>();
				}
				for (int j=0; j<rowcombo.size(); j++) {
					for (int k=0; k<table1.get(i).options.size(); k++) {
						if (table1.get(i).options.get(k).active) {
							if (rowcombo.get(j).text.equals(table1.get(i).options.get(k).value)) {
								for (int m=0; m<table1.get(i).options.get(k).rowKeys.size(); m++) {
									// The map is used as a set of row keys, and the stored value
									// is always 1.
									keyMap.put(table1.get(i).options.get(k).rowKeys.get(m), 1);
								}
							}
						}
					}
				}
			} else if ((table1.get(i).type == 71 || table1.get(i).type == 22 || table1.get(i).type == 112) && table1.get(i).valueType == 112 && table1.get(i).sources.get(0).selectAll) {
				ReportItem lookupItem = table1.get(i).sources.get(0);
				boolean matchFound = false;
				for (int r1=0; r1<table1.size(); r1++) {
					if (r1 != i && table1.get(r1).selectAll) {
						if (table1.get(r1).name.equals(lookupItem.name)) {
							matchFound = true;
							break;
						}
					}
				}
				// Skipped when the linked item is itself in the list with select-all, since the
				// first branch already adds its row keys.
				if (matchFound != true) {
					List<FilterItem> filterList = table1.get(i).filterItems;
					if (keyMap == null) {
						keyMap = new HashMap<Integer, Integer>();
					}
					for (int j=0; j<rowcombo.size(); j++) {
						for (int k=0; k<filterList.size(); k++) {
							if (filterList.get(k).value.equals(rowcombo.get(j).text)) {
								for (int m=0; m<lookupItem.options.size(); m++) {
									if (lookupItem.options.get(m).active) {
										// Only options the filter item does not match add their
										// rows.
										if (!filterList.get(k).matches(lookupItem.options.get(m).value, lookupItem.options.get(m).value)) {
											// Row keys are looked up once and kept on the option,
											// so later calls reuse them. The lookup tries the
											// option code, then the item key, then the option
											// value with spaces removed, and stores only the first
											// hit.
											if (lookupItem.options.get(m).rowKeys == null) {
												lookupItem.options.get(m).rowKeys = new ArrayList<Integer>();
												String andKey = lookupItem.options.get(m).value;
												String orKey = lookupItem.options.get(m).code;
												if (andKey != null) {
													andKey = andKey.replaceAll(" ", "");
												}
												if (!orKey.equals("") && pivotContext.keyIndex.containsKey(orKey)) {
													lookupItem.options.get(m).rowKeys.add(pivotContext.keyIndex.get(orKey));
												} else if (pivotContext.keyIndex.containsKey(lookupItem.getKey())) {
													lookupItem.options.get(m).rowKeys.add(pivotContext.keyIndex.get(lookupItem.getKey()));
												} else if (pivotContext.keyIndex.containsKey(andKey)) {
													lookupItem.options.get(m).rowKeys.add(pivotContext.keyIndex.get(andKey));
												}
											}
											for (int p=0; p<lookupItem.options.get(m).rowKeys.size(); p++) {
												keyMap.put(lookupItem.options.get(m).rowKeys.get(p), 1);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return keyMap;
	}

	/**
	 * Finds the data rows that match the specified values in items
	 * @param rows1 The output cells
	 * @param item The combination of values
	 * @param table1 The report items of the combination
	 * @param commonRows The rows to start from when searching from a filter
	 * @param keyMap The row keys that the result must have when commonRows is given
	 * @param partialRows The rows that the result must be among
	 * @param isFromFilter Whether the search comes from a filter
	 * @return The matching row positions
	 */
	private List<Integer> filterRowIndices(List<List<Cell2>> rows1, List<CellValue2> item, List<ReportItem> table1, List<Integer> commonRows, Map<Integer, Integer> keyMap, List<Integer> partialRows, boolean isFromFilter) {
		if (item.size() == 0) {
			return new ArrayList<Integer>();
		}
		ReportItem lastItem = null;
		SearchResult matchedSearch = null;
		// Use the smallest search result
		for (int i=0; i<item.size(); i++) {
			lastItem = table1.get(i);
			String key = "";
			if(item.get(i) != null && item.get(i).filterItem != null)
				key = item.get(i).filterItem.value + "_" + item.get(i).filterItem.key;
			else if(item.get(i) != null)
				key = lastItem.format == 2 ? item.get(i).rawValue : item.get(i).text;

			// A joined date and time is searched by its date part only.
			if (lastItem.type == 22 && lastItem.valueType == 115 && key.indexOf(";") > -1) {
				key = key.substring(0, key.indexOf(";"));
			}

			SearchResult found = getSourceTable(lastItem).find(key);
			if (found != null && (matchedSearch == null || (matchedSearch != null && matchedSearch.count() > found.count()))) {
				matchedSearch = found;
			}
		}

		// includeAll starts from the last item of the combination only, and the loop below can
		// still turn it on.
		boolean includeAll = lastItem.selectAll;
		if (!includeAll && (lastItem.type == 22 || lastItem.type == 71) && lastItem.sources.size() > 0) {
			includeAll = lastItem.sources.get(0).selectAll;
		}
		// Without a filter, a select-all or a non-empty search there is nothing to match.
		if (isFromFilter || includeAll || (matchedSearch != null && matchedSearch.count() > 0)) {
			// continue
		} else {
			return new ArrayList<Integer>();
		}
		if (matchedSearch == null && lastItem.type == 62) {
			// not valid
			return new ArrayList<Integer>();
		}
		int dataLength = pivotContext.getData().size();

		List<Integer> values = null;
		boolean fromCommon = false;
		boolean fromPartial = false;
		if (!includeAll) {
			if (!isFromFilter) {
				values = new ArrayList<Integer>(matchedSearch.count());
				values = matchedSearch.getRows();
			} else {
				values = new ArrayList<Integer>();
				// From a filter, the start is the smaller of partialRows and commonRows.
				// commonRows must be non-null here, and the other list is applied below.
				if (partialRows != null && partialRows.size() < commonRows.size()) {
					fromPartial = true;
					for (int j=0; j<partialRows.size(); j++) {
						values.add(partialRows.get(j));
					}
				} else {
					fromCommon = true;
					for (int j=0; j<commonRows.size(); j++) {
						values.add(commonRows.get(j));
					}
				}
			}
		} else {
			values = new ArrayList<Integer>();
			for (int j=0; j<dataLength; j++) {
				values.add(j);
			}
		}

		// keyMap must be non-null whenever commonRows is given and the start was not commonRows.
		if (commonRows != null && !fromCommon) {
			for (int j=values.size()-1; j>=0; j--) {
				if (!keyMap.containsKey(values.get(j))) {
					values.remove(j);
					if (values.size() == 0) {
						return values;
					}
				}
			}
		}

		if (partialRows != null && !fromPartial) {
			// Maps the partial rows for constant-time membership checks.
			HashMap<Integer, Integer> positionMap = new HashMap<Integer, Integer>();
			for (int j=0; j<partialRows.size(); j++) {
				positionMap.put(partialRows.get(j), j);
			}
			for (int j=values.size()-1; j>=0; j--) {
				if (!positionMap.containsKey(values.get(j))) {
					values.remove(j);
				}
			}
			if (values.size() == 0) {
				return values;
			}
		}

		// search for matches to the other items
		for (int i=0; i<table1.size(); i++) {
			ReportItem ritem = table1.get(i);
			Binding srcTable = getSourceTable(ritem);
			// Once any item selects or matches all, includeAll stays on for every later item.
			if (includeAll == false && ritem.selectAll){
				includeAll = true;
			}
			if (includeAll == false && ritem.matchAll) {
				includeAll = true;
			}
			String key = "";
			if(item.get(i).filterItem != null) {
				key = item.get(i).filterItem.value + "_" + item.get(i).filterItem.key;
			} else {
				key = ritem.format == 2 ? item.get(i).rawValue : item.get(i).text;
				if (ritem.type == 22 && ritem.valueType == 115 && key.indexOf(";") > -1) {
					key = key.substring(0, key.indexOf(";"));
				}
			}

			SearchResult matchedItem = srcTable.find(key);
			// Outside a filter, an item whose value is absent from its table empties the result
			// unless all rows are included.
			if (!isFromFilter && includeAll == false && (matchedItem == null || matchedItem.count() == 0)) {
				return new ArrayList<Integer>();
			}
			for (int j=values.size()-1; j >= 0; j--) {
				if (item.get(i) == null) {
					values.remove(j);
				} else if (!this.matchesConditions(values.get(j))) {
					// the conditions no longer match
					values.remove(j);
				} else if ((includeAll == false || (!ritem.selectAll && matchedItem != null)) && !isFromFilter && !srcTable.contains(key, values.get(j))) {
					// the column does not contain the search value
					values.remove(j);
				}
				if (values.size() == 0) {
					break;
				}
			}
			if (values.size() == 0) {
				break;
			}
		}

		// Rows without an alias are dropped and the rest are replaced by their alias, so returned
		// positions may differ from data positions.
		if (pivotContext.rowAliases != null && values.size() > 0) {
			Map<Integer, Integer> aliasTable1 = pivotContext.rowAliases;
			// Perform an alias substitution if appropriate
			for (int j=values.size() -1; j>=0;  j--) {
				if (aliasTable1.containsKey(values.get(j))) {
					values.set(j, aliasTable1.get(values.get(j)));
				} else {
					values.remove(j);
				}
			}
		}

		return values;
	}

	private Binding getSourceTable(ReportItem item) {
		Binding table = item.table;
		// Unconverted number values are searched in the table of their source item
		if (!pivotContext.precomputed && !item.convertValues && item.type == 22 && item.valueType == 114 && item.sources != null && item.sources.size() > 0)  {
			table = item.sources.get(0).table;
		}
		return table;
	}

	public List<GroupLevel> getRows() {
		return levels;
	}

	public String toText() {
		StringBuilder buffer = new StringBuilder();
		if (levels != null) {
			for (int i=0; i<levels.size(); i++) {
				if (levels.get(i) != null) {
					buffer.append(levels.get(i).toText());
				}
			}
		}
		return buffer.toString();
	}

	private void rebuildRows() {
		if (cells.size() > 0 && cells.get(0).size() > 0) {
			levels = new ArrayList<GroupLevel>();

			// One level per data column, counted from the width of the first row. Every later row
			// must be at least as wide.
			for (int j=0; j<(cells.get(0).size()-firstDataRow); j++) {
				GroupLevel groupLevel = new GroupLevel(caseSensitive);
				groupLevel.setIndex(j);
				levels.add(groupLevel);
			}
			int count = 0;
			NumericValue nval;
			for (int i=firstRow; i<cells.size(); i++) {
				count = 0;
				for (int j=firstDataRow; j<cells.get(0).size(); j++) {
					if (cells.get(i).get(j) != null) {
						if (!cells.get(i).get(j).getDisplayText().equals("")) {
							nval = NumericValue.parse(caseSensitive, cells.get(i).get(j).getDisplayText());
						} else {
							nval = NumericValue.NONE;
						}
						if (!NumericValue.isError(nval)) {
							if (levels.get(count).started == false) {
								levels.get(count).started = true;
								levels.get(count).setTotal(nval);
								levels.get(count).setLow(nval);
								levels.get(count).setHigh(nval);
								// count starts at 0 for the first value and grows by one per later
								// value, so it ends one below values.size(). Three values give a
								// count of 2.
								levels.get(count).setCount(0);
								levels.get(count).values.add(nval);
							} else {
								levels.get(count).setTotal(NumericValue.add(levels.get(count).getTotal(), nval));
								levels.get(count).setLow(NumericValue.lower(nval, levels.get(count).getLow()));
								levels.get(count).setHigh(NumericValue.higher(nval, levels.get(count).getHigh()));
								levels.get(count).setCount(levels.get(count).getCount() + 1);
								levels.get(count).values.add(nval);
							}
						}
					}
					count ++;
				}
			}
		}
	}

	private boolean matchesConditions(int position) {
		String leftVal = null;
		String rightVal;
		String[] leftItem;
		NumericValue leftVal2 = NumericValue.NONE;
		NumericValue rightVal2 = NumericValue.NONE;
		boolean matchResult = true;
		if (dataSources != null && dataSources.size() > 0) {
			// first check the conditions still match
			if (pivotContext.getData().size() <= position) {
				return false;
			}
			List<CellValue2> row = pivotContext.getData().get(position);
			for (int j=0; j<dataSources.size(); j++) {
				FilterCondition item = dataSources.get(j);
				if (item.enabled == false) {
					continue;
				} else if (item.operator.equals("TREE")) {
					// match if the value is not found in the right side
					if (item.treeColumns == null || item.treeColumns.get(0).intValue() < 0) {
						continue;
					}
					for (int m=0; m<item.treeColumns.size(); m++) {
						if (m == 0) {
							leftVal = ((CellValue2)row.get(item.treeColumns.get(m))).text;
						} else {
							leftVal = leftVal + item.separator + ((CellValue2)row.get(item.treeColumns.get(m))).text;
						}
					}
					rightVal = "";
					for (int m=0; m<item.treeValues.size(); m++) {
						// Every tree value, the last included, is followed by ';'. Values "a" and
						// "b" give "a;b;".
						rightVal = rightVal + item.treeValues.get(m) + ";";
					}
				} else  {
					leftVal = ((CellValue2)row.get(item.columns.get(0).intValue())).text;
					if(item.items.size() > 0 && item.items.get(0).type == 22)
					{
						leftItem = item.items.get(0).split(leftVal, false);
						leftVal = leftItem[0];
					}
					rightVal = item.value;
					leftVal2 = NumericValue.parse(caseSensitive, leftVal);
					rightVal2 = NumericValue.parse(caseSensitive, rightVal);
				}
				if (item.operator.equals("GTE") || item.operator.equals("GT") || item.operator.equals("LTE") || item.operator.equals("LT")) {
					// Numeric field
					if (leftVal2 == NumericValue.NONE || rightVal2 == NumericValue.NONE) {
						// Not comparable; the previous result stays
					} else if (item.operator.equals("GTE")) {
						matchResult = NumericValue.greaterOrEqual(leftVal2, rightVal2);
					} else if (item.operator.equals("GT")) {
						matchResult = NumericValue.greater(leftVal2, rightVal2);
					} else if (item.operator.equals("LTE")) {
						matchResult = NumericValue.lessOrEqual(leftVal2, rightVal2);
					} else if (item.operator.equals("LT")) {
						matchResult = NumericValue.less(leftVal2, rightVal2);
					}
				} else if (item.operator.equals("LIKE")) {
					matchResult = leftVal.indexOf(rightVal)>-1;
				} else if (item.operator.equals("IN")) {
					// Appending ';' lets the last entry match too. Right "a;b" becomes "a;b;",
					// which contains "b;".
					matchResult = (rightVal + ";").indexOf(leftVal + ";") > -1;
				} else if (item.operator.equals("EQUAL")) {
					matchResult = leftVal.equals(rightVal);
				} else if (item.operator.equals("BETWEEN")) {
					// Not evaluated
				} else if (item.operator.equals("TREE")) {
					// TREE passes only when the joined left value followed by ';' does not occur
					// in the tree values.
					matchResult = rightVal.indexOf(leftVal + ";") > -1 ? false : true;
				}

				// The first failing enabled condition decides, and disabled ones are skipped.
				if (!matchResult) {
					return matchResult;
				}
			}
		} else {
			matchResult = true;
		}
		return matchResult;
	}

	private void fillColumnMap(FieldOption column, int index) {
		HashMap<String, NumericValue> columnMap = new HashMap<String, NumericValue>();
		column.totals.put(index , columnMap);
		// Get the key
		String key = null;
		NumericValue units;
		for (int i=firstRow; i<cells.size(); i++) {
			List<Cell2> row = cells.get(i);
			// The key joins the text of the columns before firstDataRow-1 without a separator.
			// With firstDataRow of 1 or less it stays null, and all rows sum under the null key,
			// which HashMap accepts.
			for (int j=0; j<firstDataRow-1; j++) {
				if (j == 0) {
					key =  row.get(j).text;
				} else {
					key = key +  row.get(j).text;
				}
			}
			if (row.get(index).text.equals("")) {
				units = NumericValue.empty(caseSensitive);
			} else {
				units = NumericValue.parse(caseSensitive, row.get(index).text);
			}
			// Blank and unparsable cells both count as an empty value.
			if (NumericValue.isError(units)) {
				units = NumericValue.empty(caseSensitive);
			}
			// Rows sharing a key are summed into one entry.
			if (columnMap.containsKey(key)) {
				columnMap.put(key, NumericValue.add(columnMap.get(key), units));
			} else {
				columnMap.put(key, units);
			}
		}
	}

	/**
	 * Aligns the columns with the given column set. A blank cell is inserted for each column of the set
	 * that the table does not have.
	 * @param params
	 */
	public void alignColumns(ExecuteParams params) {
		// Runs only in mode 5, and only when the data column count differs from the set.
		if (params != null && params.mode == 5 && params.columnCount() != this.columnCount-this.firstDataRow) {
			List<String> columnSet = params.getColumns();

			// Map out the column set
			Map<String, Integer> columns = new HashMap<>();
			// The key of a column is its header cells from row 0 to firstRow-1, each as
			// text_level_kind, joined by ':'. A header "Q1" at level 1 of kind 2 gives "Q1_1_2".
			// Walking from the right means the leftmost column wins when keys repeat.
			for (int p=this.columnCount-1; p>=this.firstDataRow; p--) {
				String key = null;
				for (int m=0; m<this.firstRow; m++) {
					Cell2 cell = this.cells.get(m).get(p);
					String keyPart = cell.text + "_" + cell.level + "_" + cell.kind;
					key = m == 0 ? keyPart : key + ":" + keyPart;
				}
				columns.put(key,  p);
			}
			// Re-align the cells
			for (int i=0; i<this.cells.size(); i++) {
				for (int j=0; j<columnSet.size(); j++) {
					if (!columns.containsKey(columnSet.get(j))) {
						// Add a missing cell
						Cell2 cell = new Cell2();
						cell.level = 0;
						cell.kind = 3;
						cell.flags = 0;
						cell.text = "";
						// Missing columns are inserted in set order at their set position after
						// the leading columns, capped at the row end, in header and data rows
						// alike.
						this.cells.get(i).add(Math.min(j+this.firstDataRow, this.cells.get(i).size()), cell);
					}
				}
			}
			// This equals the row width only when every existing column key is in the set.
			this.columnCount = this.firstDataRow + columnSet.size();
		}
	}

}
