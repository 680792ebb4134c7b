package com.velradex.pivot;

import com.velradex.data.NumericValue;
import com.velradex.formula.FormulaEvaluator;
import edu.emory.mathcs.backport.java.util.Collections;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PivotTable {

	///////////////////////////////////////////////////////////
	//
	// class CellInfo
	//
	///////////////////////////////////////////////////////////

	class CellInfo {
		public ReportItem item;
		public CellInfo2 cell;
		public boolean expanded;
		public int depth;
	}

	class SortKey {
		public List<Integer> columnIndexes = new ArrayList<Integer>();
		public String direction;
		public boolean ascending;
		public boolean aggregate;
		/**
		 * Data columns holding the measure; set only for measure keys.
		 */
		public List<Integer> fallbackIndices;

		public SortKey() {
		}
	}

	////////////////////////////////////////////////////////////
	//
	// PivotTable
	//
	////////////////////////////////////////////////////////////

	private CacheInfo cacheInfo;

	private Dimension dimension;

	private boolean caseSensitive = false;
	public String caption = null;
	public String label = null;

	/**
	 * Indexes of the columns that are hidden from the user.
	 */
	public List<Integer> indexes = null;

	private int colCount;

	public int firstRow;

	// Index of the first data column in each row.
	public int firstDataRow;

	private int columnCount2;

	/**
	 * Row layout mode: 0 applies top/bottom N and custom sorting, 1 groups adjacent rows.
	 */
	private int layoutMode = 0;

	/**
	 * Number of header rows beneath the row header band used for sorting.
	 */
	private int trailingRowCount = 0;

	private boolean sorted = false;

	private String cacheKey = null;

	private List<ReportItem> rowFields;
	private List<ReportItem> colColumns;
	private List<ReportItem> columnSpecs;

	private List<ReportItem> colHeaders;

	// Uids of the columns whose cells are highlighted.
	private Set<String> highlightColumns = null;

	// Uids of the columns whose cells are rendered bold.
	private Set<String> boldColumns = null;

	public List<List<Cell2>> cells;

	public List<ReportItem> rowFields2;

	public List<ReportItem> colFields;
	public List<ReportItem> measures;

	private int cellCount;

	private int bandCount;
	/**
	 * Number of columns in the table.
	 */
	public int columnCount = 0;
	public int gridDepth = 0;

	private boolean dirty;

	private List<SortKey> sortKeys;

	/**
	 * Values substituted for ${name} placeholders in the header cells.
	 */
	private Map<String, String> labelMap;

	private Date lastUpdated = null;

	/**
	 * When set, the data cells of rows with a formula in a leading cell are computed from it.
	 */
	private boolean fillDown = false;

	private List<GroupLevel> levels;

	private HashMap<String, Formula> aliasMap;

	/**
	 * Per-group ranking state: the key of the group's first row, the group's current rank, and the
	 * number of rows after its first.
	 */
	private class CollationKey {
		public NumericValue key = null;
		public int count;
		public int rank;

		public CollationKey(NumericValue key, int rank, int count) {
			this.key = key;
			this.count = count;
			this.rank = rank;
		}
	}

	/**
	 * Sorts the data rows below the first bandCount header rows by the sort keys, trims to
	 * top/bottom N, regroups rows in layout mode 1, then recalculates if dirty and lays out the
	 * rows.
	 */
	private void rebuild() {

		this.firstRow = this.bandCount;

		this.firstDataRow = this.cellCount;

		// Clear the sort key list...
		if (sortKeys != null) {
			sortKeys.clear();
		}

		// Flag to aid in tracking top/bottom N for dimensions.
		boolean topN = false;

		// Take the header rows out and save them, then re-add them after sorting,
		// so that the header rows are not sorted.
		List<List<Cell2>> headers = null;

		if (this.cells != null && this.cells.size() > this.bandCount) {

			headers = new ArrayList<List<Cell2>>();

			// Rows are removed from the last to the first and inserted at the front of headers, so
			// headers keeps their order and the remaining indices stay valid. This runs only when
			// at least one data row exists.
			for (int i = this.bandCount - 1; i >= 0; i--) {

				headers.add(0, this.cells.get(i));

				this.cells.remove(i);
			}
		}

		SortKey topNSortKey = null;

		int newSortKey = 0;

		int colIndex = -1;

		// Are there any rules for top/bottom N or custom sorting?
		boolean needHeaders = (headers != null && this.dimension != null && !this.dimension.mode.equals("normal") && layoutMode == 0);

		if (needHeaders) {

			int rowHdrIndex = 0;

			if (this.rowFields2.size() > 0) {
				// The row header band sits above the trailing rows; e.g. 3 header rows with 1
				// trailing row gives index 1. Without row fields the first header row is used.
				rowHdrIndex = this.bandCount - this.trailingRowCount - 1;
			}

			if (this.dimension.mode.equals("top") || this.dimension.mode.equals("bottom")) {

				if (this.dimension.sortItem != null) {
					// The rows are sorted by a measure; find the index of the measure.

					int measIndex = -1;

					// Scan thru measures to find the index.
					for (int i = 0; i < this.measures.size(); i++) {
						if (this.measures.get(i).uid.equals(this.dimension.sortItem.uid)) {
							measIndex = i;
							break;
						}
					}

					if (measIndex > -1) {
						// Build a sort key over every column of the header row
						// that holds this measure.
						SortKey sortKey = new SortKey();

						sortKey.columnIndexes = new ArrayList<Integer>();

						if (this.dimension.mode.equals("top")) {
							sortKey.direction = "desc";
						}
						else {
							sortKey.direction = "asc";
						}

						sortKey.ascending = false;
						sortKey.aggregate = false;

						sortKey.fallbackIndices = new ArrayList<Integer>();

						// Only data columns (from cellCount on) are scanned. Each one labelled
						// with this measure (source 3) is added, so a measure repeated under
						// several column values yields several indices.
						for (int z = this.cellCount; z < headers.get(rowHdrIndex).size(); z++) {
							Cell2 c = headers.get(rowHdrIndex).get(z);

							// If this cell is the measure, then sort by it.
							if (c != null && c.source == 3 && c.index == measIndex) {
								sortKey.fallbackIndices.add(z);
							}
						}

						// Add it as the first sort key.
						topNSortKey = sortKey;
						this.sortKeys.add(0, sortKey);

						// Sort based upon what column?
						if (this.dimension.sortUid != null) {
							// Col index.
							colIndex = -1;

							// Resolve from layout.
							for (int i = 0; i < this.colFields.size(); i++) {
								if (this.colFields.get(i).uid.equals(this.dimension.sortUid)) {
									colIndex = i;
									break;
								}
							}

							// If col index found, then
							// use it for sort.
							if (colIndex > -1) {
								// Add sort key for the column sort.
								SortKey sortKey2 = new SortKey();

								sortKey2.columnIndexes.add(colIndex);
								sortKey2.direction = this.colFields.get(colIndex).sortOrder;
								sortKey2.direction = ((sortKey2.direction == null || sortKey2.direction.equals("")) ? "asc" : sortKey2.direction);

								sortKey2.ascending = !this.colFields.get(colIndex).numeric;
								sortKey2.aggregate = false;

								// Inserted ahead of the measure key, so rows are ordered by this
								// column first and by the measure only within it. newSortKey = 1
								// selects the per-group trimming below.
								this.sortKeys.add(0, sortKey2);

								newSortKey = 1;
							}
						}
						else {
							// Without a sort column, the measure index itself is the column sorted
							// on.
							sortKey.columnIndexes.add(measIndex);
						}

						topN = true;
					}
				}
			}
			else if (this.dimension.mode.equals("custom")) {
				if (this.dimension.customSpecs != null && this.dimension.customSpecs.size() > 0) {

					// Compose the list of column fields named by the custom specs.
					this.dimension.customItems = new ArrayList<ReportItem>();

					for (int i = 0; i < this.dimension.customSpecs.size(); i++) {
						// Find the UID...
						for (int j = 0; j < this.colFields.size(); j++) {
							// Specs naming no column field are skipped. The overrides change the
							// items in colFields themselves, and only "NUMBER" and "VARCHAR"
							// change the numeric flag.
							if (this.dimension.customSpecs.get(i).uid.equals(this.colFields.get(j).uid)) {
								ReportItem ri = this.colFields.get(j);

								// Override the data type in the report item.
								if (this.dimension.customSpecs.get(i).dataType != null && this.dimension.customSpecs.get(i).dataType.length() > 0) {
									if (this.dimension.customSpecs.get(i).dataType.equals("NUMBER")) {
										ri.numeric = true;
									}
									else if (this.dimension.customSpecs.get(i).dataType.equals("VARCHAR")) {
										ri.numeric = false;
									}
								}

								// Override the sort order.
								if (this.dimension.customSpecs.get(i).sortOrder != null && this.dimension.customSpecs.get(i).sortOrder.length() > 0) {
									ri.sortOrder = this.dimension.customSpecs.get(i).sortOrder;
								}

								this.dimension.customItems.add(ri);
								break;
							}
						}
					}
				}

				if (this.dimension.customItems != null && this.dimension.customItems.size() > 0) {

					List<SortKey> sortItems = new ArrayList<SortKey>();

					for (int i = 0; i < this.dimension.customItems.size(); i++) {

						ReportItem field = this.dimension.customItems.get(i);

						// Items that are not measures sort on their column.
						if (field.kind != 3) {
							for (int j = 0; j < this.colFields.size(); j++) {
								if (this.colFields.get(j).uid.equals(field.uid)) {
									// Add this field to the new list of sort keys!
									SortKey sortItem = new SortKey();

									sortItem.columnIndexes.add(j);

									sortItem.direction = this.colFields.get(j).sortOrder;

									sortItem.ascending = !this.colFields.get(j).numeric;
									sortItem.aggregate = false;

									sortItems.add(sortItem);

									break;
								}
							}
						}
						else {
							// A measure sorts on all of its values across the row.
							int measIndex = -1;

							for (int j = 0; j < this.measures.size(); j++) {
								if (this.measures.get(j).uid.equals(field.uid)) {
									measIndex = j;
									break;
								}
							}

							if (measIndex > -1) {

								SortKey measSortKey = new SortKey();

								measSortKey.direction = this.measures.get(measIndex).sortOrder;
								measSortKey.ascending = false;
								measSortKey.aggregate = true;

								measSortKey.fallbackIndices = new ArrayList<Integer>();

								// Add the index of each column holding the measure.
								for (int z = this.cellCount; z < headers.get(rowHdrIndex).size(); z++) {
									Cell2 c = headers.get(rowHdrIndex).get(z);

									if (c != null && c.source == 3 && c.index == measIndex) {
										// Add its index.
										measSortKey.fallbackIndices.add(z);
									}
								}

								sortItems.add(measSortKey);
							}
						}
					}

					// Replace the sort keys with the custom ones.
					if (sortItems.size() > 0) {
						this.sortKeys = sortItems;
					}
				}
			}
		}

		// Sort the rows, if needed...
		if (headers != null && this.sortKeys != null && this.sortKeys.size() > 0) {

			// Create row comparator to sort rows...
			RowComparator compare = new RowComparator();
			compare.sortKeys = this.sortKeys;

			Collections.sort(this.cells, compare);

			// l2 is the same list as this.cells, so removing rows here removes them from the
			// table.
			List<List<Cell2>> l2 = this.cells;

			if (this.dimension != null && (this.dimension.mode.equals("top") || this.dimension.mode.equals("bottom")) && topN) {

				// The rows are sorted by the sort key; keep only the top or
				// bottom N of them. While the keys stay the same the rank is
				// kept, when they differ it is incremented, and the rows past
				// the limit are deleted.
				NumericValue lastKey = NumericValue.nullValue(caseSensitive);

				int count = 0;
				int index = 0;

				if (newSortKey == 0) {

					for (int i = 0; i < l2.size(); i++) {

						if (i > 0) {
							// Keys are compared by reference, so a new rank starts whenever this
							// row's key is a different object from the previous row's, even when
							// the values are equal.
							if (lastKey != l2.get(i).get(0).key) {
								count++;
							}
						}

						l2.get(i).get(0).rank = count;

						// With fromStart, every row after the first one whose rank reaches limit -
						// 1 is removed. Without it, at most limit rows stay, ties or not. A limit
						// of 0 or less never matches, so no row is removed.
						if (this.dimension.fromStart && (count == (this.dimension.limit - 1))) {

							for (int j = l2.size() - 1; j > i; j--) {
								l2.remove(j);
							}

							break;
						}
						else if (!this.dimension.fromStart) {

							if (index == (this.dimension.limit - 1)) {
								for (int j = l2.size() - 1; j > i; j--) {
									l2.remove(j);
								}

								break;
							}
						}

						index++;

						lastKey = l2.get(i).get(0).key;
					}
				}
				else {
					CollationKey sub = null;
					// Collation map.
					Map<String, CollationKey> map = new HashMap<String, CollationKey>();

					for (int i = 0; i < l2.size(); i++) {
						String longKey = null;

						// Build a key from the fields up to and including the sort column.
						for (int j = 0; j <= colIndex; j++) {
							if (j == 0) {
								longKey = l2.get(i).get(j).text;
							}
							else {
								longKey += "|" + l2.get(i).get(j).text;
							}
						}

						sub = null;

						if (!map.containsKey(longKey)) {
							sub = new CollationKey(l2.get(i).get(0).key, 0, 0);
							l2.get(i).get(0).rank = sub.rank;
							l2.get(i).get(0).count = sub.count;

							map.put(longKey, sub);
						}
						else {
							sub = map.get(longKey);

							if (lastKey != l2.get(i).get(0).key) {
								sub.rank++;
							}

							// count is the row's 0-based position within its group: the first row
							// gets 0, the next 1, and so on.
							sub.count++;

							l2.get(i).get(0).rank = sub.rank;
							l2.get(i).get(0).count = sub.count;
						}

						// lastKey becomes the stored key of this row's group, which is the key of
						// the group's first row, and the next row is compared against it.
						lastKey = sub.key;
					}

					// Walk backwards so removals do not shift rows not yet checked. With fromStart
					// a row goes when its rank within the group reaches the limit; otherwise each
					// group keeps its first limit rows.
					for (int i = l2.size() - 1; i >= 0; i--) {
						if (this.dimension.fromStart) {
							if (l2.get(i).get(0).rank >= this.dimension.limit) {
								l2.remove(i);
							}
						}
						else {
							if (l2.get(i).get(0).count >= this.dimension.limit) {
								l2.remove(i);
							}
						}
					}
				}

				// Sort the remaining rows by the column fields, then by the ranking key.
				this.sortKeys.clear();

				if (!this.dimension.sortAll) {

					for (int i = 0; i < this.colFields.size(); i++) {
						if (topNSortKey != null && this.dimension.sortUid != null && this.dimension.sortUid.equals(this.colFields.get(i).uid)) {
						}

						SortKey sortKey2 = new SortKey();

						sortKey2.columnIndexes.add(i);
						sortKey2.direction = this.colFields.get(i).sortOrder;
						sortKey2.direction = ((sortKey2.direction == null || sortKey2.direction.equals("")) ? "asc" : sortKey2.direction);

						sortKey2.ascending = !this.colFields.get(i).numeric;
						sortKey2.aggregate = false;

						this.sortKeys.add(sortKey2);
					}
				}

				if (topNSortKey != null) {
					// Add the measure key for values, and ranking.
					this.sortKeys.add(topNSortKey);
				}

				// Sort again.
				RowComparator compare2 = new RowComparator();
				compare2.sortKeys = this.sortKeys;

				Collections.sort(this.cells, compare2);

			}
		}

		// Paste the row headers back in...
		if (headers != null) {
			for (int i = 0; i < headers.size(); i++) {
				this.cells.add(i, headers.get(i));
			}
		}

		// In the tabular layout, move rows with matching header cells next to each other.
		if (this.cacheInfo != null && this.cells != null && this.layoutMode == 1) {

			if (this.trailingRowCount > 0) {

				int rowHdrIndex = this.cellCount - this.trailingRowCount - 1;

				for (int i = this.bandCount, l = this.cells.size(); i < l; i++) {

					int len = 0;

					for (int j = i + 1, k = this.cells.size(); j < k; j++) {
						String hotText = null;
						String hdrText = null;
						int indexHdr;
						int indexHot = -1;

						// When rowHdrIndex is 0 both texts stay null, so rows group by the index
						// alone and the scan never stops early.
						if (rowHdrIndex > 0) {
							hdrText = this.cells.get(i).get(rowHdrIndex - 1).text;
							indexHdr = this.cells.get(i).get(rowHdrIndex).index;

							if (j < this.cells.size()) {
								hotText = this.cells.get(j).get(rowHdrIndex).text;

								indexHot = this.cells.get(j).get(rowHdrIndex).index;
							}
						}
						else {
							indexHdr = this.cells.get(i).get(rowHdrIndex).index;

							if (j < this.cells.size()) {
								indexHot = this.cells.get(j).get(rowHdrIndex).index;
							}
						}

						if (hotText == hdrText && j < this.cells.size() && indexHdr == indexHot) {
							// Move this row directly below the rows already grouped.
							int fromIndex = j;
							int toIndex = i + len + 1;

							List<Cell2> row = this.cells.get(fromIndex);

							this.cells.remove(fromIndex);
							this.cells.add(toIndex, row);

							len++;
						}
						else if (hotText != hdrText) {
							break;
						}
					}
				}
			}
		}

		// Recalculation runs after sorting and the header restore, and before layout.
		if (this.dirty) {
			recalculate();
		}

		layoutRows();

	}

	/**
	 * Lays out the row headers for this pivot table.
	 */
	private void layoutRows() {

		int rowHdrIndex = this.firstRow - this.trailingRowCount - 1;

		List<Cell2> row = null;

		// Taken before the header rows added below; the column count comes from the first row's
		// width.
		this.gridDepth = this.cells.size();

		if (this.gridDepth > 0) {
			this.columnCount = this.cells.get(0).size();
		}

		if (this.levels != null) {
			for (int i = 0; i < this.levels.size(); i++) {
				if (this.levels.get(i) != null) {
					this.levels.get(i).flush();
				}
			}
		}

		if (this.layoutMode == 0 && rowHdrIndex > -1) {

			for (int i = this.firstDataRow; i < this.columnCount; i++) {

				CellInfo info = resolveRef(this.cells.get(rowHdrIndex).get(i));

				if (info != null && info.item != null && info.item.kind == 3) {

					for (int k = 0; k < this.columnSpecs.size(); k++) {
						ReportItem spec = this.columnSpecs.get(k);

						if (spec.uid != null && spec.uid.equals(info.item.uid)) {
						}
					}

				}
			}

		}

		this.columnCount2 = this.measures.size();

		if (this.columnSpecs.size() > 0 && this.caption != null && this.layoutMode == 0) {
			refresh();

			applySortKey(rowHdrIndex, this.caption, this.label);
		}

		// With a single measure, merge the measure header row into the row above it.
		if (this.firstRow > 0 && this.layoutMode == 0 && rowHdrIndex == this.firstRow - 1 && this.columnCount2 == 1 && this.rowFields2.size() > 0
				&& !this.sorted) {

			ReportItem measureField = this.measures.get(0);

			if (measureField.activeFormula == null || measureField.activeFormula.length() <= 0) {

				List<Cell2> row1 = ((this.firstRow - 2) > -1) ? this.cells.get(this.firstRow - 2) : null;
				List<Cell2> row2 = ((this.firstRow - 1) > -1) ? this.cells.get(this.firstRow - 1) : null;

				if (this.firstDataRow > 0 && row1 != null) {

					for (int i = 0; i < this.firstDataRow; i++) {
						String str = row1.get(i).getText();

						// The enclosing check requires row fields, so every leading cell of the
						// row above is replaced by the measure header's cell, whatever its text.
						if (str == null || (str != null && str.equals("")) || this.rowFields2.size() > 0) {
							row1.set(i, row2.get(i));
						}

					}
				}

				if (row2 != null) {
					this.firstRow--;

					this.cells.remove(this.firstRow);
				}
			}
		}

		// Insert a copy of the top row, whose data cells hold the cache key and are editable.
		if (this.cacheKey != null && this.cacheKey.equals("") == false && this.cells.size() > 0) {

			this.firstRow++;

			List<Cell2> row1 = this.cells.get(0);
			List<Cell2> row2 = new ArrayList<Cell2>();

			for (int k = 0; k < row1.size(); k++) {
				Cell2 cell = row1.get(k);
				Cell2 cell2 = Cell2.copy(cell);

				String str = cell.getText();

				if (k >= this.firstDataRow) {
					str = this.cacheKey;

					cell2.state = 2;
				}

				cell2.setText(str);
				row2.add(cell2);
			}

			this.cells.add(0, row2);
		}

		String str = null;

		// Collect the hidden columns.
		this.indexes = new ArrayList<Integer>();

		Set<Integer> flags = new HashSet<Integer>();

		if (this.firstRow > 0) {

			int adjust = 0;

			// Header cells holding "|" separated values are split into as many
			// header rows as the row's largest number of values.
			for (int a = (this.firstRow - 1); a > -1; a--) {

				int maxHookCount = 0;
				row = this.cells.get(a);

				for (int k = 0; k < this.columnCount; k++) {
					Cell2 c = row.get(k);

					str = c.getText();

					if (str.indexOf("|") > -1) {

						// Java drops trailing empty pieces. "A|" yields one piece, so no row is
						// added but the cell is cut to "A"; a lone "|" yields none and keeps its
						// text.
						String[] header = str.split("\\|");
						maxHookCount = Math.max(maxHookCount, header.length);
					}

					// flags makes each column index enter indexes once across all header rows.
					// Only state 1 cells of a row field (source 1) or column spec (source 3)
					// count; an index past the list end yields no field.
					if (c.state == 1 && c.index > -1 && (c.source == 1 || c.source == 3) && flags.contains(k) == false) {
						ReportItem field = null;

						if (c.source == 1) {
							field = ((c.index < this.rowFields.size()) ? this.rowFields.get(c.index) : null);
						}
						else if (c.source == 3) {
							field = ((c.index < this.columnSpecs.size()) ? this.columnSpecs.get(c.index) : null);
						}

						if (field != null && field.isHideColumn()) {
							this.indexes.add(k);
							flags.add(k);
						}

					}

				}

				if (maxHookCount > 0) {

					adjust = adjust + maxHookCount;

					// Example: cells "Sales|Q1" and "Total" give row a "Sales","Total" and a new
					// row a+1 "Q1","Total". A cell with fewer pieces repeats its first one.
					for (int c = 1; c < maxHookCount; c++) {
						// Copy the row, taking the c'th value of each cell.
						row = new ArrayList<Cell2>();

						for (int k = 0; k < this.columnCount; k++) {
							Cell2 c1 = this.cells.get(a).get(k);
							Cell2 c2 = Cell2.copy(c1);

							str = c1.getText();

							String[] hooks = str.split("\\|");

							if (hooks.length > c) {
								c2.setText(hooks[c]);
							}
							else if (hooks.length > 0) {
								c2.setText(hooks[0]);
							}
							else {
								c2.setText(str);
							}

							row.add(c2);
						}

						this.cells.add(a + c, row);
					}

					// The original row keeps the first value of each cell.
					for (int k = 0; k < this.columnCount; k++) {
						Cell2 c1 = this.cells.get(a).get(k);

						str = c1.getText();

						String[] header = str.split("\\|");

						if (header.length > 0) {
							c1.setText(header[0]);
						}
						else {
							c1.setText(str);
						}
					}

				}

			}

			this.firstRow = this.firstRow + adjust;

		}

		// Remove the header rows of hidden column fields.
		for (int i = this.colColumns.size() - 1; i >= 0; i--) {

			if (this.colColumns.get(i).isHideColumn()) {

				for (int a1 = this.firstRow - 1; a1 >= 0; a1--) {

					row = this.cells.get(i);

					if (this.firstDataRow > -1 && row.size() > this.firstDataRow) {
						Cell2 cell = row.get(this.firstDataRow);

						if (cell.source == 2 && cell.position == i) {
							this.cells.remove(i);

							this.firstRow--;
							break;
						}
					}
				}
			}
		}

		// Compute the data cells of rows that carry a formula in a leading cell.
		if (this.fillDown) {

			// Rows are filled from the bottom up, so when a row's formula runs, the rows below it
			// already hold their computed values instead of the originals.
			for (int r = this.gridDepth - 1; r >= this.firstRow; r--) {

				row = this.cells.get(r);

				String measure = null;
				int index = -1;

				// The first leading cell with a non-empty styleName supplies the formula, and its
				// column names the values.
				for (int c = 0; c < this.firstDataRow; c++) {
					Cell2 cell2 = row.get(c);

					if (cell2.styleName != null && cell2.styleName.equals("") == false) {
						measure = cell2.styleName;
						index = c;
						break;
					}

				}

				if (index > -1) {
					for (int c = this.firstDataRow; c < this.columnCount; c++) {
						Cell2 cell2 = row.get(c);

						str = computeFillValue(index, measure, c);
						cell2.setText(str);
					}
				}

			}

		}

		// User wishes to highlight certain columns.
		if (this.highlightColumns != null || this.boldColumns != null) {
			Set<String> high2 = new HashSet<String>();
			Set<String> bold2 = new HashSet<String>();

			Cell2 cell = null;

			int index = -1;
			int hits = 0;
			int bhits = 0;

			// Keys are "source:index" of the highlighted and bold fields.
			for (int i = 0; i < this.rowFields.size(); i++) {
				index = 1;
				str = index + ":" + i;

				if (this.highlightColumns != null && this.highlightColumns.contains(this.rowFields.get(i).uid)) {
					high2.add(str);
					hits++;
				}

				if (this.boldColumns != null && this.boldColumns.contains(this.rowFields.get(i).uid)) {
					bold2.add(str);
					bhits++;
				}
			}

			for (int i = 0; i < this.colColumns.size(); i++) {
				index = 2;
				str = index + ":" + i;

				if (this.highlightColumns != null && this.highlightColumns.contains(this.colColumns.get(i).uid)) {
					high2.add(str);
					hits++;
				}

				if (this.boldColumns != null && this.boldColumns.contains(this.colColumns.get(i).uid)) {
					bold2.add(str);
					bhits++;
				}
			}

			for (int i = 0; i < this.columnSpecs.size(); i++) {
				index = 3;
				str = index + ":" + i;

				if (this.highlightColumns != null && this.highlightColumns.contains(this.columnSpecs.get(i).uid)) {
					high2.add(str);
					hits++;
				}

				if (this.boldColumns != null && this.boldColumns.contains(this.columnSpecs.get(i).uid)) {
					bold2.add(str);
					bhits++;
				}
			}

			if (hits > 0 || bhits > 0) {
				// Mark the cells in state 0 that belong to such fields.
				for (int i = 0, l = this.cells.size(); i < l; i++) {
					row = this.cells.get(i);

					for (int j = 0, l2 = row.size(); j < l2; j++) {
						cell = row.get(j);

						// Only cells in state 0 change: 5 for both highlight and bold, 3 for
						// highlight, 4 for bold. Cells of other fields are set to 0 again.
						if (cell.state == 0) {
							str = cell.source + ":" + cell.index;
							int val = 0;

							if (high2.contains(str) && bold2.contains(str)) {
								val = 5;
							}
							else if (high2.contains(str)) {
								val = 3;
							}
							else if (bold2.contains(str)) {
								val = 4;
							}

							cell.state = val;
						}
					}
				}

			}
		}

		// On the first call lastUpdated is still null.
		logElapsed(this.lastUpdated, "  - total ellapsed");
		this.lastUpdated = new Date();

	}

	/**
	 * Replaces ${name} placeholders in the header cells with the values of the label map.
	 */
	public void substituteVariables() {

		if (this.labelMap != null) {

			String str = null;
			List<Cell2> row = null;

			Cell2 c = null;

			// Only header rows are scanned, and only cells in state 1 or 2.
			for (int i = 0; i < this.firstRow; i++) {

				row = this.cells.get(i);

				for (int j = 0; j < row.size(); j++) {
					c = row.get(j);

					if (c.state == 1 || c.state == 2) {
						str = c.getText();

						if (str.indexOf("${") > -1) {
							str = expandTemplate(str, this.labelMap);
							c.setText(str);
						}
					}
				}

			}
		}

	}

	/**
	 * Evaluates a formula over the values of one column in the data rows,
	 * each value named by the label in the given label column.
	 * 
	 * @param labelColumn column holding the value names.
	 * @param formula formula to evaluate.
	 * @param column column holding the values.
	 * @return the result, or "0" if there is none.
	 */
	private String computeFillValue(int labelColumn, String formula, int column) {

		Map<String, NumericValue> dates = new HashMap<String, NumericValue>();

		// Each data row adds its value under its label. A later row with the same label overrides
		// an earlier one, and texts that parse to a null value are left out.
		for (int r = this.firstRow; r < this.gridDepth; r++) {

			List<Cell2> row1 = this.cells.get(r);

			Cell2 fcell = row1.get(labelColumn);

			String label = fcell.text;

			// Falls back to getText() when the raw text field is null or empty.
			if (label == null || "".equals(label)) {
				label = fcell.getText();
			}

			String key = row1.get(column).text;

			if (key != null) {
				NumericValue value = NumericValue.parse(this.caseSensitive, key);

				if (NumericValue.isNull(value) == false) {
					dates.put(label, value);
				}
			}

		}

		NumericValue value = new FormulaEvaluator(this.caseSensitive, formula, null, dates).evaluate();

		// A null result is reported as "0".
		return NumericValue.isNull(value) ? "0" : value.toString();

	}

	/**
	 * Replaces each ${name} in the string with its value from the map.
	 * Names not in the map are dropped, and one pair of enclosing single
	 * quotes is stripped from each value.
	 * 
	 * @param str String containing the placeholders.
	 * @param map values for the placeholders.
	 * @return the expanded string.
	 */
	private String expandTemplate(String str, Map<String, String> map) {

		String output = "";
		String r = "";

		String t = str;

		int start = t.indexOf("${");
		int end;

		if (start < 0) {
			output = str;
		}

		while (start > -1) {

			// A "${" with no closing "}" is copied through unchanged, along with the rest of the
			// string.
			end = t.indexOf("}", start);

			if (end <= -1) {
				output += t;
				break;
			}
			else {
				output += t.substring(0, start);

				r = t.substring(start + 2, end);

				// Names missing from the map vanish from the output. Example: "${a} of ${b}" with
				// a = "'X'" and no b gives "X of ".
				if (map.containsKey(r)) {
					r = map.get(r);

					// Strip out starting and ending single quotes.
					if (r.length() > 1 && r.charAt(0) == '\'' && r.charAt(r.length() - 1) == '\'') {
						r = r.substring(1, r.length() - 1);
					}

					output += r;

				}

				t = t.substring(end + 1);
				start = t.indexOf("${");

				if (start < 0) {
					output += t;
					break;
				}
			}

		}

		return output;
	}

}
