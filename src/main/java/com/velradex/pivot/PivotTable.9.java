package com.velradex.pivot;

import com.velradex.numeric.NumericValue;
import edu.emory.mathcs.backport.java.util.Collections;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/*************************************************************************
*	class PivotTable
*
*	Represents a pivot table object that has to be a map of cells
*
*************************************************************************/

public class PivotTable {

	private boolean caseSensitive = false;
	private int status = 0;
	public String caption = null;
	public String label = null;
	private int depth = 0;
	/**
	 * Index of the first data row in cells. Rows before it are header rows.
	 */
	public int firstRow;
	/**
	 * Column index of the first data column. Columns before it hold row labels.
	 */
	public int firstDataRow;
	private int layoutMode = 0;
	private int trailingRowCount = 0;
	private List<AttributeFormula> rowFields;
	private List<AttributeFormula> columnFields;
	public List<List<Cell>> cells;
	public List<AttributeFormula> rowFields2;
	public List<AttributeFormula> measures;
	private int cellCount;
	public int columnCount = 0;
	/**
	 * One entry per column from firstDataRow on, so levels.get(c - firstDataRow) describes column
	 * c. Every column insert also inserts a level at the same offset.
	 */
	private List<GroupLevel> levels;
	private HashMap<String, FieldEntry> fieldMap;

	//orders cells by their numeric value
	public class CellComparator implements Comparator<Cell> {
		/**
		 * Compares by parsed numeric value. It returns 0 whenever neither greaterThan nor lessThan
		 * holds.
		 */
		@Override
		public int compare(Cell first, Cell second) {
			int result = 0;
			NumericValue left = NumericValue.parse(PivotTable.this.caseSensitive, first.text);
			NumericValue right = NumericValue.parse(PivotTable.this.caseSensitive, second.text);
			if(NumericValue.greaterThan(left, right))
				result = 1;
			else if(NumericValue.lessThan(left, right))
				result = -1;
			return result;
		}
	}

	//This section contains class field and definitions only
	class CellInfo2 {
		/**
		 * Plan for one inserted column: kind 3 for subtotals, kind 2 for index columns. position
		 * and end are indexes in the widened row.
		 */
		public int index;
		public AttributeFormula item;
		public Link column;
		public int depth;
		public int kind;
		//position information
		public int position; //insert position for indexes and subtotals
		public int end; //formula application end position
		public boolean hidden;
		//measure
		public AttributeFormula measure;
	}
	
	/**
	 * Reference data for a cell as returned by resolveRef.
	 */
	class CellInfo {
		public AttributeFormula item;
		public CellInfo2 cell;
		public int depth;
		public boolean expanded;
	}
	

	/*************************************************************************
	 *	computeLayout
	 *
	 *	Create the final structure and data of the pivot table
	 *
	 *************************************************************************/
	public void computeLayout() {

		// Width is taken from row 0, and every row is expected to be as wide.
		int cols = 0;

		if(cells != null && cells.size() > 0)
			cols = cells.get(0).size();

		int count = 0;
		int headerRow = -1;
		//For every row the program has to add total 
		if(cols > 0 && layoutMode == 0) {
			List<CellInfo2> totals = new ArrayList<CellInfo2>();
			//compute totals
			headerRow = firstRow - trailingRowCount - 1;
			int i = firstDataRow;
			for(; i < cols; ++i) {
				Cell cell = cells.get(headerRow).get(i);
				CellInfo info = this.resolveRef(cell);
				if(info != null && info.item != null) {
					AttributeFormula item = info.item;
					// Only these item kinds, or items with an aggregate function, get subtotal
					// columns, one per formula.
					if(item != null && (item.kind == 17 || item.kind == 61 || item.kind == 23 || item.aggrFunction != 0)) {
						int len = item.formulas != null ? item.formulas.size() : 0;
						if(len > 0) {
							for(int j = 0; j < len; ++j) {
								CellInfo2 info2 = new CellInfo2();
								info2.index = j;
								info2.item = item;
								info2.column = item.formulas.get(j);
								//account for hidden columns
								info2.hidden = ((Link)item.formulas.get(j)).pinned;
								//save real position
								info2.position = (i + 1 + count);
								++count;
								
								info2.depth = cell.fieldIndex;
								info2.kind = 3;
								totals.add(info2);
								//cache correction points
								if(item.formulas.get(j).withSubtotals && firstDataRow > 1 && (item.formulas.get(j).operation.equals("PERCENT_OF_TOTAL") ||
									item.formulas.get(j).operation.equals("CUMUL_PERCENT")))
									fillColumnMap(item.formulas.get(j), i);
							}
						}
					}
				}
			}
			//if we have subtotals we have to update header row also
			if(totals.size() > 0) {
				CellInfo2 info = null;
				Cell cell = null;
				int column = 0;
				for(int row = 0; row < cells.size(); ++row) {
					for(int j = 0; j < totals.size(); ++j) {
						info = (CellInfo2)totals.get(j);
						cell = new Cell(4, info.position, info.position, null, null, null, null, 0, -1, null, null, false, 0, depth);
						// Header rows show the formula title. Data rows get an empty, hidden cell
						// that the formula pass fills.
						if(row < firstRow) {
							cell.text = info.column.title;
							cell.marker = 1;
							cell.shown = true;
						}
						else {
							cell.shown = false;
							cell.text = "";
						}
						
						cell.info = info;
						cell.kind = 4;
						cell.fieldIndex = info.column.index;
						cell.groupId = info.depth;		
						//Create a new group/level object if on first row
						if(row == 0) {
							GroupLevel level = new GroupLevel(caseSensitive);
							level.setPosition(info.position);
							level.subtotalRow = true;
							// The level is created only once, on row 0, at the same offset as the
							// new column.
							levels.add(info.position - firstDataRow, level);
						}
						
						// Inserts run in the order the totals were planned, which is ascending.
						// Each planned position therefore already accounts for the columns
						// inserted before it.
						cells.get(row).add(info.position, cell);	
					}
				}
				//After we have added subtotals, we have to deal with the case when subtotals appear in
				//between indexes or data cells
				cols = cells.get(0).size();
				i = firstDataRow;
				for(; i < cols; ++i) {
					//if this is a total cell we have to update upper cells if possible
					if(cells.get(0).get(i).kind == 4) {
						//find the anchor column as the first cell to the left of the subtotal cell
						//that is an index cell with the same field index as the last subtotal
						int j = i;
						for(; j >= firstDataRow; --j) {
							if(cells.get(headerRow).get(j).kind == 3 && cells.get(headerRow).get(j).fieldIndex == info.depth) {
								column = j;
								break;
							}
						}
						//for all header rows except the one the totals were taken from
						for(int row = 0; row < firstRow; ++row) {
							if(row != headerRow) {
								//update cell value and span
								cell = cells.get(row).get(column);
								cells.get(row).get(i).text = cell.text;
								cells.get(row).get(i).span = cell.span;
							}
						}
					}
				}
			}
		}

		if(cols > 0 && rowFields2.size() > 0) {
			List<CellInfo2> indexes = new ArrayList<CellInfo2>();
			//Create data description 
			for(int i = rowFields2.size() - 1; i >= 0; --i) {
				AttributeFormula item = rowFields2.get(i);
				int factualRow = -1;
				//apply special case for trailing row
				if(trailingRowCount == 0)
					factualRow = ((i - 1) < headerRow) ? (i - 1) : (i - 2);

				int len = item.formulas.size();
				if(len > 0) {
					int offset = 0;
					
					for(int j = firstDataRow; j < cols; ++j) {
						boolean stop = false;
						//detect the end of a group
						if(factualRow > -1) {
							// A group ends at the last column, or where the boundary row's text
							// differs from the next column. A null text never ends a group.
							if(j == cols - 1) //the last column ends the group
								stop = true;
							else
								stop = (cells.get(factualRow).get(j).text != null && !cells.get(factualRow).get(j).text.equals(cells.get(factualRow).get(j + 1).text));
						}
						else if(j == cols - 1) {
							stop = true;
						}

						if(stop == true) {
							if(layoutMode == 0) {
								int end = j;
								//if the first header field is a leading one we need
								//to adjust end marker inorder to skip leading cells
								Link link = item.formulas.get(0);
								// A leading index goes before its group. Scanning back from j, end
								// becomes the first column whose left neighbour's text differs
								// from column j's. If there is none, firstDataRow - 1 places it at
								// the first data column.
								if(link.leading) {
									end = firstDataRow - 1;
									for(int k = j; k >= firstDataRow; --k) {
										if(factualRow > -1 && k > 0 && cells.get(factualRow).get(k).text != null && !cells.get(factualRow).get(j).text.equals(cells.get(factualRow).get(k - 1).text)) {
											end = k;
											break;
										}
									}
								}
								// One index column is planned per measure, all after the same
								// group. offset counts the columns already planned for this field,
								// so a group ending at 5 with two measures gets positions 6 and 7.
								for(int k = 0; k < measures.size(); ++k) {
									CellInfo2 info = new CellInfo2();
									info.index = j;
									info.item = item;
									info.column = item.formulas.get(0);
									info.position = j + offset + 1; //this is initial insert position for hierarchies
									info.end = end + offset + 1; //last position for data related items
									info.kind = 2;
									info.measure = measures.get(k);
									// The measure number also serves as the group id. It is
									// matched against cell fieldIndex when data cells are
									// aggregated.
									info.depth = k; 
									indexes.add(info);
									++offset;
								}
							}
							else {
								CellInfo2 info = new CellInfo2();
								info.index = j;
								info.item = item;
								info.column = item.formulas.get(0);
								info.position = j + offset + 1; //this is initial insert position for hierarchies
								info.end = j + offset + 1; //last position for data related items
								info.kind = 2;
								info.measure = null;
								info.depth = -1; //not needed in this case
								indexes.add(info);
								++offset;
							}
						}
					}
				}
			}
			//Now add indexes to the main map of cells
			if(indexes.size() > 0) {
				CellInfo2 info = null;
				Cell cell = null;
				int lastDataColumn = cellCount - trailingRowCount - 1;
				for(int row = 0; row < cells.size(); ++row) {
					for(int j = 0; j < indexes.size(); ++j) {
						info = (CellInfo2)indexes.get(j);
						cell = new Cell(4, info.position, info.position, null, null, null, null, 0, -1, null, null, false, 0, depth);

						if(row < firstRow) {
							if(row == headerRow && (layoutMode == 0)) {
								// Only layoutMode 0 sets a measure, so only there does the header
								// row show the measure title.
								cell.text = info.measure.title();
							}
							else
								cell.text = info.column.title;
							cell.marker = 1;
							cell.shown = true;
						}
						else
							cell.shown = false;

						cell.info = info;
						cell.fieldIndex = info.column.index;
						//this line assigns subtotal group as a group
						cell.groupId = info.depth;
						// In layoutMode 1, index cells take the group id of the last data column.
						// A negative lastDataColumn keeps 0.
						if(layoutMode == 1) {
							cell.groupId = 0;
							//assign it as a group id of the last data column
							if(columnFields.size() > 0 && lastDataColumn > -1) {
								cell.groupId = cells.get(row).get(lastDataColumn).fieldIndex;
							}
						}

						// Index columns are inserted at end, not at position. Their level still
						// goes at position.
						cells.get(row).add(info.end, cell);
						//create group objects while we add indexes
						if(row == 0) {
							GroupLevel level = new GroupLevel(caseSensitive);
							level.setPosition(info.position);
							level.subtotalRow = true;
							levels.add(info.position - firstDataRow, level);
						}
					}
				}
				cols = cells.get(0).size();
			}
		}

		String formula = null;
		//Then compute the formula values using the final structure
		int anchor = headerRow > -1 ? headerRow : 0;
		// Prints up to seven fraction digits with no grouping and no trailing zeros: 0.25 prints
		// as "0.25", 3.0 as "3".
		DecimalFormat decf = new DecimalFormat("###.#######");

		//cache of row totals for horizontal cumulative percent calculations
		List<NumericValue> totals = new ArrayList<NumericValue>();
		for(int i = firstDataRow; i < cols; ++i) {
			CellInfo info = resolveRef(cells.get(anchor).get(i));

			// Only inserted columns (kind 4), or columns whose item has an active formula, are
			// computed. All others are skipped.
			if(!((cells.get(0).get(i).kind != 4) && ((info.item == null || (info.item != null && null == info.item.findActiveFormula()))))) {
				// Index columns (kind 2) aggregate the data cells of their group in each data row.
				if(info.cell != null && (null != info.cell.column) && (info.cell.kind == 2)) {
					for(int j = firstRow; j < cells.size(); ++j) {
						List<Cell> row = cells.get(j);
						NumericValue total = NumericValue.zero(caseSensitive);
						int nCount = 0;
						NumericValue maxValue = NumericValue.EMPTY;
						NumericValue minValue = NumericValue.EMPTY;

						NumericValue val = null;
						// A leading index scans right and a trailing one scans left. Both stop at
						// the next index column for the same field and measure.
						if(info.cell.column.leading) {
							for(int k = i + 1; k < cols; ++k) {
								if((cells.get(0).get(k).kind == 4) && info.cell.column.fieldName.equals(cells.get(0).get(k).info.column.fieldName)) {
									if((null != cells.get(0).get(k).info.measure) && cells.get(0).get(k).info.measure.uid.equals(info.cell.measure.uid))
										break;
								}
								else {
									// When a measure is set, only kind 3 cells whose fieldIndex
									// equals the measure number are counted.
									if(info.cell.measure != null && (!(info.cell.measure != null && info.cell.depth == row.get(k).fieldIndex && row.get(k).kind == 3)))
										continue;
									if(null == row.get(k) || null == row.get(k).getText() || row.get(k).getText().equals(""))
										continue;
									val = NumericValue.parse(caseSensitive, row.get(k).getText());
									if(NumericValue.isNull(val))
										continue;
									total = NumericValue.add(total, val);
									// The first parsable value seeds both min and max.
									if(NumericValue.isNull(minValue)) {
										minValue = maxValue = val;
									}
									minValue = NumericValue.min(minValue, val);
									maxValue = NumericValue.max(maxValue, val);
									++nCount;
								}
							}
						}
						else {
							for(int k = i - 1; k >= firstDataRow; --k) {
								if((cells.get(0).get(k).kind == 4) && info.cell.column.fieldName.equals(cells.get(0).get(k).info.column.fieldName)) {
									if((null != cells.get(0).get(k).info.measure) && cells.get(0).get(k).info.measure.uid.equals(info.cell.measure.uid))
										break;
								}
								else {
									if(info.cell.measure != null && (!(info.cell.measure != null && info.cell.depth == row.get(k).fieldIndex && row.get(k).kind == 3)))
										continue;
									if(null == row.get(k) || null == row.get(k).getText() || row.get(k).getText().equals(""))
										continue;
									val = NumericValue.parse(caseSensitive, row.get(k).getText());
									if(NumericValue.isNull(val))
										continue;
									total = NumericValue.add(total, val);
									if(NumericValue.isNull(minValue)) {
										minValue = maxValue = val;
									}
									minValue = NumericValue.min(minValue, val);
									maxValue = NumericValue.max(maxValue, val);
									++nCount;
								}
							}
						}
						// For values 2, 4 and 9, the result is 5 for AVG, 9 for MAX, 2 for MIN and
						// 15 for any other operation.
						if(info.cell.column.operation.equals("AVG") || info.cell.column.operation.equals("AVERAGE")) {
							total = NumericValue.divide(total, new NumericValue(caseSensitive, nCount));
							formula = decf.format(total.toNumber());
						}
						else if(info.cell.column.operation.equals("MAX"))
							formula = decf.format(maxValue.toNumber());
						else if(info.cell.column.operation.equals("MIN"))
							formula = decf.format(minValue.toNumber());
						else {
							formula = decf.format(total.toNumber());
						}

						if(null == formula)
							formula = "";
						cells.get(j).get(i).text = formula;
					}
				}
				else if (info.cell != null && info.cell.column != null || info.item != null && info.item.findActiveFormula() != null) {
					Link link = null;
					boolean bIndex = false;
					if(info.cell != null && info.cell.column != null)
						link = info.cell.column;
					else {
						bIndex = true;
						link = info.item.findActiveFormula();
					}
					int parentRow = -1;
					List<Cell> parentCells = null;
					String sindex = null;
					NumericValue total = null;
					int index = -1;
					//find the index column for this data column
					if(cells.size() > firstRow) {
						List<Cell> headers = cells.get(firstRow);
						if(!bIndex) {
							int k = i;
							for(; k > -1; --k) {
								if(headers.get(k).kind == 3 && headers.get(k).fieldIndex == info.cell.depth) {
									index = k;
									break;
								}
							}
						}
						else
							index = i;
					}
					//RANK needs the rows sorted first
					if(link.operation.equals("RANK")) {
						List<Cell> pre = new ArrayList<Cell>();
						for(int j = firstRow; j < cells.size(); ++j) {
							Cell cell = (Cell)cells.get(j).get(index);
							// Ranks are cleared first so every data cell of the source column is
							// re-ranked.
							cell.rank = -1;
							pre.add(cell);
						}
						//perform the sort first
						Collections.sort(pre, new CellComparator());
						int ranker = 1;
						Cell next = null;
						//create the ranks
						for(int j = 0; j < pre.size(); ++j) {
							next = (Cell)pre.get(j);
							next.rank = ranker;
							String source = pre.size() > j + 1 ? ((Cell)pre.get(j + 1)).text : null;
							if(source != null && !source.equals(next.text)) {
								++ranker;
							}
						}
					}
					//Now apply the corresponding function for every data row
					for(int j = firstRow; j < cells.size(); ++j) {
						List<Cell> row = cells.get(j);
						Cell cell = row.get(index);
						String sval = cell.getText();
						NumericValue val = null;
						// Horizontal operations chain along the row through value. last is the
						// nearest column to the left with the same fieldIndex. At or before
						// firstDataRow it is index itself, which starts the chain.
						if(link.direction.equals("horizontal")) {
							//find previous anchor column
							int last = 0;
							if(index > firstDataRow) {
								last = index - 1;
								for(; last >= firstDataRow && row.get(last).fieldIndex != row.get(index).fieldIndex; --last)
									continue;
							}
							else
								last = index;
							if(link.operation.equals("RANK")) {

							}
							else if(link.operation.equals("INCR")) {
								// Running sum along the row: 3 then 4 give 3 and 7. A chain start
								// keeps its own text.
								val = NumericValue.parse(caseSensitive, sval);
								val = NumericValue.isNull(val) ? NumericValue.zero(caseSensitive) : val;
								if(last == index) {
									row.get(index).value = val;
								}
								else {
									if(row.get(last).value == null) 
										row.get(last).value = NumericValue.zero(caseSensitive);
									row.get(index).value = NumericValue.add(row.get(last).value, val);
									String dif = decf.format(row.get(index).value.toNumber());
									sval = dif != null ? dif : "";
								}
							}
							else if(link.operation.equals("DIFF")) {
								// The first column of a chain shows 0. Later ones show the change
								// from the previous raw value, so 3 then 5 give 0 and 2.
								val = NumericValue.parse(caseSensitive, sval);
								val = NumericValue.isNull(val) ? NumericValue.zero(caseSensitive) : val;
								if(last == index) {
									row.get(last).value = val;
									sval = "0";
								}
								else {
									NumericValue diff = NumericValue.subtract(val, row.get(last).value);
									row.get(index).value = val;
									String dif = decf.format(diff.toNumber());
									sval = dif != null ? dif : "";
								}
							}
							else if(link.operation.equals("PERCENT_OF_TOTAL")) {
								//we need out of row totals
								val = NumericValue.zero(caseSensitive);
								// The result is a fraction of the row sum over same-fieldIndex
								// columns, not a percentage: 2 of 8 gives 0.25. A sum that is not
								// positive leaves the cell empty.
								for(int k = firstDataRow; k < row.size(); ++k) {
									if(row.get(k).fieldIndex == row.get(index).fieldIndex) {
										NumericValue l = NumericValue.parse(caseSensitive,row.get(k).getText());
										val = NumericValue.add(val, NumericValue.isNull(l) ? NumericValue.zero(caseSensitive) : l);
									}
								}
								//find current value
								NumericValue current = NumericValue.parse(caseSensitive, sval);
								current = NumericValue.isNull(current) ? NumericValue.zero(caseSensitive) : current;
								if(last == index) {
									//we have to apply total
									if(NumericValue.greaterThan(val, NumericValue.zero(caseSensitive))) {
										total = NumericValue.divide(current, val);
										String dif = decf.format(total.toNumber());
										sval = dif != null ? dif : "";
									}
									else 
										sval = "";
								}
								else {
									//now check for zero
									if(NumericValue.greaterThan(val, NumericValue.zero(caseSensitive))) {
										total = NumericValue.divide(current, val);
										String dif = decf.format(total.toNumber());
										sval = dif != null ? dif : "";
									}
									else
										sval = "";
								}
							}
							else if(link.operation.equals("CUMUL_PERCENT")) {
								//we need out of row totals
								val = NumericValue.zero(caseSensitive);
								// A running fraction of the row sum is kept in value: 2 then 6 out
								// of 8 give 0.25 and 1. An empty source text stays empty.
								if(totals.size() > j - firstRow)
									val = totals.get(j - firstRow);
								else {
									for(int k = firstDataRow; k < row.size(); ++k) {
										if(row.get(k).fieldIndex == row.get(index).fieldIndex) {
											NumericValue l = NumericValue.parse(caseSensitive,row.get(k).getText());
											val = NumericValue.add(val, NumericValue.isNull(l) ? NumericValue.zero(caseSensitive) : l);
										}
									}
									totals.add(val);
								}
								//find current value
								NumericValue current = NumericValue.parse(caseSensitive,sval);
								current = NumericValue.isNull(current) ? NumericValue.zero(caseSensitive) : current;
								if(last == index) {
									//we have to apply total
									if(NumericValue.greaterThan(val, NumericValue.zero(caseSensitive))) {
										total = NumericValue.divide(current, val);
										row.get(index).value = total;
										String dif = sval.equals("") ? sval : decf.format(total.toNumber());
										sval = dif != null ? dif : "";
									}
									else {
										row.get(index).value = NumericValue.zero(caseSensitive);
										sval = "";
									}
								}
								else {
									//now check for zero
									if(NumericValue.greaterThan(val, NumericValue.zero(caseSensitive))) {
										if(row.get(last).value == null)
											row.get(last).value = NumericValue.zero(caseSensitive);
										total = NumericValue.divide(current, val);
										total = NumericValue.add(row.get(last).value, total);
										row.get(index).value = total;
										String dif = sval.equals("") ? sval : decf.format(total.toNumber());
										sval = dif != null ? dif : "";
									}
									else
										sval = "";
								}
							}
							else if(!link.operation.equals("AVG") && link.operation.equals("AVERAGE")) {
								
							}
							// The result goes to column i even though it was read from index.
							// continue skips the vertical branch.
							row.get(i).text = sval;
							continue;
						}
						else {
							if(j > firstRow) {
								parentRow = j - 1;
								// The parent is the nearest non-null row above, stopping at
								// firstRow.
								for(; parentRow > firstRow - 1 && cells.get(parentRow) == null; --parentRow)
									continue;
								parentCells = cells.get(parentRow);
							}
							//make use of ranking
							if(link.operation.equals("RANK")) {
								sval = decf.format(cell.rank);
								sval = sval != null ? sval : "";
							}
							else if(link.operation.equals("DIFF")) {
								//try to find if the parent targets the same index
								if(sval != "") {
									val = NumericValue.parse(caseSensitive, sval);
									NumericValue previous = null;
									NumericValue valDiff = null;
									if(j > firstRow) {
										sindex = null;
										String pIndex = null;
										previous = NumericValue.zero(caseSensitive);
										// With subtotals and more than one label column, the texts
										// of columns 0 to firstDataRow - 2 form a group key. The
										// difference restarts from zero when the parent row's key
										// differs. Rows 10 and 14 in one group give 10 and 4.
										if(link.withSubtotals && firstDataRow > 1) {
											for(int k = 0; k < firstDataRow - 1; ++k) {
												if(k == 0) {
													sindex = row.get(k).text;
													pIndex = parentCells.get(k).text;
												}
												else {
													sindex += row.get(k).text;
													pIndex += parentCells.get(k).text;
												}
											}
										}
										//we have to check pre formula in parent
										if(sindex == null || sindex.equals(pIndex)) {
											sval = cells.get(parentRow).get(index).getText();
										}
										else
											sval = "";
										//apply PRE formula
										if(sval != "") {
											previous = NumericValue.parse(caseSensitive,sval);
											previous = NumericValue.isNull(previous) ? NumericValue.zero(caseSensitive) : previous;
										}
									}
									else
										previous = NumericValue.zero(caseSensitive);
									valDiff = NumericValue.subtract(val, previous);
									sval = decf.format(valDiff.toNumber());
									sval = sval != null ? sval : "";
									cell.value = valDiff;
								}
								else
									cell.value = NumericValue.zero(caseSensitive);
							}
							else if(link.operation.equals("INCR")) {
								//try to find if the parent targets the same index
								if(sval != "") {
									val = NumericValue.parse(caseSensitive, sval);
									NumericValue previous = null;
									NumericValue valDiff = null;
									if(j > firstRow) {
										sindex = null;
										String pIndex = null;
										// Uses the same group key as DIFF, but adds the parent's
										// running value. So 10 then 14 give 10 and 24, restarting
										// at each new group.
										if(link.withSubtotals && firstDataRow > 1) {
											for(int k = 0; k < firstDataRow - 1; ++k) {
												if(k == 0) {
													sindex = row.get(k).text;
													pIndex = parentCells.get(k).text;
												}
												else {
													sindex += row.get(k).text;
													pIndex += parentCells.get(k).text;
												}
											}
										}
										//we have to check pre formula in parent
										if(sindex != null && !sindex.equals(pIndex)) {
											previous = NumericValue.zero(caseSensitive);
										}
										else
											previous = cells.get(parentRow).get(index).value;
									}
									else
										previous = NumericValue.zero(caseSensitive);
									valDiff = NumericValue.add(val, previous);
									sval = decf.format(valDiff.toNumber());
									cell.value = valDiff;
								}
								else
									cell.value = NumericValue.zero(caseSensitive);
							}
							else if(link.operation.equals("PERCENT_OF_TOTAL")) {
								//find total for this data column
								if(link.withSubtotals && firstDataRow > 1) {
									for(int k = 0; k < firstDataRow - 1; ++k) {
										if(k == 0)
											sindex = row.get(k).text;
										else
											sindex += row.get(k).text;
									}
									// Group totals come from the cache that fillColumnMap filled
									// for this column. Without subtotals, they come from the
									// column's level.
									total = link.cache.get(index).get(sindex);
								}
								else {
									if(levels.size() > index - firstDataRow)
										total = levels.get(index - firstDataRow).getTotal();
								}
								//apply formula
								val = NumericValue.divide(NumericValue.parse(caseSensitive, sval), total);
								sval = sval.equals("") ? sval : decf.format(val.toNumber());
							}
							else if(link.operation.equals("CUMUL_PERCENT")) {
								NumericValue previous = null;
								if(j > firstRow) {
									sindex = null;
									String pIndex = null;
									// Uses the same group key. The running value restarts at each
									// group and, when sindex is set, divides by that group's
									// cached total.
									if(link.withSubtotals && firstDataRow > 1) {
										for(int k = 0; k < firstDataRow - 1; ++k) {
											if(k == 0) {
												sindex = row.get(k).text;
												pIndex = parentCells.get(k).text;
											}
											else {
												sindex += row.get(k).text;
												pIndex += parentCells.get(k).text;
											}
										}
									}
									//we have to check pre formula in parent
									if(sindex != null && !sindex.equals(pIndex)) {
										previous = NumericValue.zero(caseSensitive);
									}
									else
										previous = cells.get(parentRow).get(index).value;
								}
								else 
									previous = NumericValue.zero(caseSensitive);
								//find total for this data column
								if(sval != "") {
									if(sindex != null)
										total = link.cache.get(index).get(sindex);
									else {
										if(levels.size() > index - firstDataRow)
											total = levels.get(index - firstDataRow).getTotal();
									}
									//apply formula
									NumericValue nCurrent = NumericValue.parse(caseSensitive, sval);
									val = NumericValue.add(previous, NumericValue.divide(nCurrent, total));
									sval = decf.format(val.toNumber());
									sval = sval != null ? sval : "";
									cell.value = val;
								}
								else
									cell.value = previous;
							}
							else if(link.operation.equals("AVG") || link.operation.equals("AVERAGE")) {
								// precision acts as the divisor. A zero divisor leaves the cell
								// empty.
								total = new NumericValue(caseSensitive, cell.precision);
								val = !total.isZero() ? NumericValue.divide(NumericValue.parse(caseSensitive,sval), total) : NumericValue.EMPTY;
								sval = NumericValue.isNull(val) ? "" : decf.format(val.toNumber());
							}
							cells.get(j).get(i).text = sval;
						}
					}
				}
			}
		}
		
		//extract the subtotal column indexes now and update the current 
		//group data and the total cache for use in percent of total operations
		List<Integer> subtotalColumns = new ArrayList<Integer>();
		// Collects the columns whose level is flagged subtotalRow, mapped back from level offset
		// to column index.
		if(levels != null) {
			for(int i = 0; i < levels.size(); ++i) {
				if(null != levels.get(i) && levels.get(i).subtotalRow)
					subtotalColumns.add(i + firstDataRow);
			}
		}
		List<String> lastGroup = new ArrayList<String>();
		for(int i = 0; i < cols; ++i)
			lastGroup.add(null);
		// Builds, per column, the item uids from the bottom header row upward, each followed by
		// ";".
		for(int i = firstRow - 1; i >= 0; --i) {
			for(int j = 0; j < cols; ++j) {
				CellInfo objInfo = this.resolveRef(cells.get(i).get(j));
				if(objInfo == null || objInfo.item == null)
					continue;
				if(null == lastGroup.get(j)) {
					lastGroup.set(j, objInfo.item.uid + ";");
				}
				else {
					String current = ((String)lastGroup.get(j)) + objInfo.item.uid + ";";
					lastGroup.set(j, current);
				}
			}
		}

		if(subtotalColumns.size() > 0 && levels != null) {
			for(int i = firstRow; i < cells.size(); ++i) {
				for(int j = 0; j < subtotalColumns.size(); ++j) {
					Cell s = cells.get(i).get(subtotalColumns.get(j));
					int offset = subtotalColumns.get(j) - firstDataRow;
					if(i == 0) {
						levels.get(offset).setTotal(NumericValue.EMPTY);
						levels.get(offset).setMinValue(NumericValue.EMPTY);
						levels.get(offset).setMaxValue(NumericValue.EMPTY);
					}
					NumericValue val = NumericValue.parse(caseSensitive, s.getText());
					if(NumericValue.isNull(val))
						continue;
					// Total, min and max of each subtotal column accumulate over data rows. The
					// first parsable value seeds all three.
					if(NumericValue.isNull(levels.get(offset).getTotal())) {
						levels.get(offset).setTotal(val); //save subtotal in current group
						levels.get(offset).setMinValue(val);
						levels.get(offset).setMaxValue(val);
						continue;
					}
					levels.get(offset).setTotal(NumericValue.add(levels.get(offset).getTotal(), val));
					levels.get(offset).setMinValue(NumericValue.min(levels.get(offset).getMinValue(), val));
					levels.get(offset).setMaxValue(NumericValue.max(levels.get(offset).getMaxValue(), val));

				}
			}
		}

		//Now we need to check for columns that can be deleted
		for(int i = cols - 1; i >= firstDataRow; --i) {
			// Columns are removed right to left so that removals don't shift columns still to be
			// checked.
			CellInfo objInfo = this.resolveRef(cells.get(anchor).get(i));
			if((cells.get(0).get(i).kind != 4) || (objInfo.item != null && (null != objInfo.item.findActiveFormula()))) {
				// Only columns whose first formula is not pinned are removed, from every row.
				if((objInfo.item != null) && (objInfo.item.formulas.size() > 0) && (objInfo.item.formulas.get(0).pinned == false)) {
					for(int j = 0; j < cells.size(); ++j) {
						List<Cell> row = cells.get(j);
						row.remove(i);
					}
				}
			}
		}

		//compute the final column count
		columnCount = cells.get(0).size();

	}

}
