package com.velradex.pivot;

import com.velradex.numeric.NumberParser;
import com.velradex.numeric.NumericValue;

import edu.emory.mathcs.backport.java.util.Collections;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PivotTable {

	private boolean caseSensitive = false;

	public String caption = null;
	public String label = null;

	private int depth = 0;
	public int firstRow;
	public int firstDataRow;
	private int columnCount2;

	private int layoutMode = 0;
	private int trailingRowCount = 0;

	private List<ReportItem> rowFields;
	private List<ReportItem> colColumns;

	private List<ReportItem> columnSpecs;
	private List<ReportItem> colHeaders;

	public List<List<Cell2>> cells;
	public List<ReportItem> rowFields2;
	public List<ReportItem> measures;

	private int cellCount;
	private int bandCount;

	public int columnCount = 0;

	public int gridDepth = 0;
	
	private int colIndex;

	private boolean dirty;
	private Date lastUpdated = null;

	private HashMap<String, Formula> defaultStyles;
	private HashMap<String, Formula> columnLookup;
	private HashMap<String, Formula> aliasMap;

	public HashMap<String, CellFormat> formats;

	/**
	 * Merges the column-spec columns named by {name} placeholders into one column. Header row i
	 * gets caption value, and each data row gets text with its placeholders replaced. The other
	 * merged cells are removed. Nothing changes unless every placeholder names a spec and there
	 * are at least two.
	 */
	private void fillTemplate(int i, String text, String value) {
		int s = 0;
		int firstCol;
		List<String> cols = new ArrayList<String>();
		Set<String> colNames = new HashSet<String>();
		int f = -1;
		int len = text.length();
		int b2 = text.indexOf("{");
		String substr;
		// collect the distinct {name} placeholders of the template
		while (s < len && b2 > -1) {
			// A { with no } after it is skipped. For example, "{a}/{b}/{a}" gives a, b.
			int b3 = text.indexOf("}", s);
			if (b3 > -1) {
				substr = text.substring(b2 + 1, b3);
				s = b3 + 1;
				if (!colNames.contains(substr)) {
					cols.add(substr);
					colNames.add(substr);
				}
			} else {
				s = b2 + 1;
			}
			b2 = text.indexOf("{", s);
		}
		if (cols.size() > 0) {
			String pattern;
			int k;
			List<Integer> colIndexes;
			Map<String, Integer> activeColumns;
			boolean allFound = true;
			activeColumns = new HashMap<String, Integer>();
			colIndexes = new ArrayList<Integer>();
			firstCol = -1;
			for (s = 0; s < columnSpecs.size(); s++) {
				activeColumns.put(columnSpecs.get(s).getName(), s);
			}
			for (s = 0; s < cols.size(); s++) {
				if (!activeColumns.containsKey(cols.get(s))) {
					allFound = false;
					break;
				} else {
					f = activeColumns.get(cols.get(s));
					colIndexes.add(f);
					if (firstCol < 0) {
						firstCol = f;
					}
				}
			}
			// Sorted so that k==0 is the leftmost merged column; that cell keeps the result and
			// the others are removed.
			Collections.sort(colIndexes);
			if (allFound == true) {
				if (cols.size() > 1) {
					int b3;
					List<Integer> g;
					Cell2 part;
					String formula;
					List<Cell2> row = cells.get(i);
					
					// reformat text
					List<List<Integer>> c = new ArrayList<List<Integer>>();
					List<Integer> curRow;
					// Groups the type-3 cells of row i. A cell with columnIndex 0 opens a group of
					// columnCount2 slots set to -1, and other cells fill their slot in the first
					// group where it is still -1. Each group maps spec index to grid column.
					for (k=firstDataRow; k < columnCount; k++) {
						part = row.get(k);
						if (part.type == 3) {
							if (part.columnIndex != 0) {
								for (b3 = 0; b3 < c.size(); b3++) {
									if (c.get(b3).get(part.columnIndex) == -1) {
										c.get(b3).set(part.columnIndex,k);
										break;
									}
								}
							} else {
								curRow = new ArrayList<Integer>();
								for (b3=0; b3 < columnCount2; b3++) {
									curRow.add(-1);
								}
								curRow.set(part.columnIndex, k);
								c.add(curRow);
							}
						}
					}
	
					for (f=0; f < gridDepth; f++) {
						// Groups are handled right to left so that removing cells does not shift
						// the columns of groups still pending; data rows also walk k downward.
						for (b3 = c.size() - 1; b3 >= 0; b3--) {
							g = c.get(b3);
							if (f < firstRow) {
								for (k=0; k < colIndexes.size(); k++) {
									int index = g.get(colIndexes.get(k));
									part=cells.get(f).get(index);
									if (i == f) {
										cells.get(f).get(index).setCaption(value);
									}
									if (k > 0) {
										cells.get(f).remove(index);
									}
								}
							} else {
								formula=text;
								for (k=colIndexes.size()-1; k >= 0; k--) {
									int index = g.get(colIndexes.get(k));
									part = cells.get(f).get(index);
									String cellValue = part.value;
									CellFormat format = part.getFormat();
									// A non-empty value with a format pattern is re-rendered
									// through that pattern; otherwise the display text is used.
									if (format != null && format.pattern != null && !"".equals(format.pattern)) {
										pattern = format.pattern;
										NumericValue val = NumericValue.parse(caseSensitive, cellValue);
										if (!"".equals(cellValue) && !NumericValue.isEmpty(val)) {
											cellValue = NumberParser.format(val, pattern, caseSensitive);
										}
									} else {
										cellValue = part.getDisplayText();
									}
									// Pattern.quote and Matcher.quoteReplacement keep regex
									// characters in names, and $ or \ in values, literal.
									formula = formula.replaceAll("\\{" + Pattern.quote(columnSpecs.get(colIndexes.get(k)).getName()) + "\\}",
											cellValue == null ? null : Matcher.quoteReplacement(cellValue));
									if (k==0) {
										cells.get(f).get(index).text = formula;
									} else {
										cells.get(f).remove(index);
									}
								}							
							}
						}
					}
					columnCount = cells.get(0).size();
					// cols.size()-1 spec columns were folded into one. For example, three
					// placeholders leave two fewer.
					columnCount2-=cols.size()-1;
				}
				return;
			}
		}
	}

	/**
	 * Element-wise, null-safe comparison; a null list never equals anything, not even another
	 * null.
	 */
	private boolean indexListsEqual(List<Integer> a, List<Integer> b) {
		if (a==null || b==null || a.size()!=b.size()) {
			return false;
		}
		for (int i=0; i < a.size(); i++) {
			Integer left = a.get(i);
			if (left == null ? b.get(i) != null : !left.equals(b.get(i))) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Builds one ExpansionRule for each child option that has a targetField, across all row fields
	 * with children, then inserts the subtotal rows.
	 */
	public void buildExpansions() {
		List<ExpansionRule> e = new ArrayList<ExpansionRule>();
		FieldOption opt = null;
		ReportItem field;
		for (int i=0; i < rowFields.size(); i++) {
			field = rowFields.get(i);
			if (field.childrenById != null && field.childrenById.size() > 0) {
				List<Integer> c;
				List<Integer> d;
				c = new ArrayList<Integer>();
				for (int k = firstDataRow; k < columnCount; k++) {
					c.add(k);
				}
				d = new ArrayList<Integer>();
				for (int k = 0; k < firstDataRow; k++) {
					d.add(k);
				}
				
				// Parent key column: -1 for the first row field, which makes its rules grand
				// totals.
				int b = -1;
				Formula formula;
				if (i==0) {
					b = -1;
				} else {
					b = i - 1;
				}
				for (int d2=0; d2 < field.childrenById.size(); d2++) {
					opt = field.childrenById.get(d2);
					
					// Special options keep their formats as they are but still produce a rule.
					if (!opt.special) {
						formula = null;
						// Lookup order is defaultStyles by style name, then columnLookup, then
						// aliasMap by "group_type_name", and finally defaultStyles "Formula".
						if (opt.styleName!=null && opt.styleName.length()>0) {
							if (defaultStyles.containsKey(opt.styleName)) {
								formula = defaultStyles.get(opt.styleName);
							}
							if (formula == null && columnLookup.containsKey(opt.styleName)) {
								formula = columnLookup.get(opt.styleName);
							}
						}
						if (formula == null && aliasMap.containsKey(opt.aliasGroup + "_" + opt.aliasType + "_" + opt.aliasName)) {
							formula = aliasMap.get(opt.aliasGroup + "_" + opt.aliasType + "_" + opt.aliasName);
						}
						if (formula == null) {
							formula = defaultStyles.get("Formula");
						}
						opt.applyFormula(formula);
						formats.put(opt.valueFormat.name,opt.valueFormat);
						formats.put(opt.labelFormat.name, opt.labelFormat);
					}
					List<Integer> b2;
					b2 = new ArrayList<Integer>();
					b2.add(i);
					String valueFormatName = opt.valueFormat.name;
					String labelFormatName = opt.labelFormat.name;
					if (opt.targetField != null) {
						int measure2 = 0;
						if (opt.summaryFlag) {
							measure2 = 1;
						}
						int w = 1;
						// In layoutMode 1 with several specs, there is one subtotal row per spec.
						if (layoutMode == 1 && columnSpecs.size() > 1) {
							w = columnSpecs.size();
						}
						e.add(new ExpansionRule(caseSensitive,opt.caption,b2, opt.targetField, b, c, measure2, valueFormatName, labelFormatName, opt.positionOption, opt.scopeOption,opt.displayOption, w, opt.extraOption,opt));
					}
				}
			}
		}

		this.expandRows(e);
	}
	/**
	 * Width comes from columnCount, so it must be current before rows are added.
	 */
	private List<Cell2> newEmptyRow() {
		List<Cell2> row = new ArrayList<Cell2>();
		for (int q=0; q < this.columnCount; q++) {
			Cell2 c = new Cell2();
			c.text = null;
			c.type = 4;
			row.add(c);
		}
		return row;
	}
	private void expandRows(List<ExpansionRule> e) {
		if (e != null && e.size() > 0) {
			NumericValue val1 = NumericValue.EMPTY;
			ExpansionRule rule;
			ExpansionGroup expando;

			// In layoutMode 0 this is the band row whose cells name the column spec of each value
			// column. For example, bandCount 4 and trailingRowCount 1 give row 2. A value of -1
			// disables the lookup.
			int bandRow = -1;
			if (layoutMode == 0) {
				bandRow = this.rowFields2.size() > 0 ? this.bandCount - this.trailingRowCount - 1 : 0;
			}

			// track new rows
			List<ExpansionGroup> expandos = new ArrayList<ExpansionGroup>();

			List<List<Cell2>> data = this.cells;

			this.gridDepth = data.size(); 
			if (this.gridDepth > 0) { 
				this.columnCount = data.get(0).size();
			} 

			for (int k=0; k < this.gridDepth; k++) {
				expandos.add(new ExpansionGroup());
			}

			int newRowTarget = 0;

			// Rows are visited bottom-up from the last original row, so rows inserted at or below
			// f never shift rows still to be visited. A position-1 insertion at f pushes the
			// current row to f+1, which is why later reads use f+1 or newRow+1. gridDepth stays
			// fixed during the scan.
			for (int f=this.gridDepth-1; f >= firstRow; f--) {
				for (int i=0; i < e.size(); i++) {
					rule  = e.get(i);
					int keyColumn = rule.keyColumn;
					int len = 1;
					if (keyColumn<0) {	// total row
						boolean added = false;

						if (rule.position == 0 && f==this.gridDepth-1) {
							if (rule.anchored) {
								newRowTarget = this.gridDepth;
							} else {
								newRowTarget = f + 1;
							}
							int count = 1;
							// In layoutMode 1 with several column specs, one total row is inserted
							// per spec, one for each instance v. For example, 3 specs give 3 rows.
							if (layoutMode == 1 && columnSpecs.size() > 1) {
								count = columnSpecs.size();
							}
							rule.groups.clear();
							for (int k=0; k < count; k++) {
								data.add(newRowTarget+k,this.newEmptyRow());
								expando = new ExpansionGroup();
								expandos.add(newRowTarget+k,expando);
								rule.groups.add(expando);
								expando.inserted = true;
								expando.rule = rule;
								this.applySubtotals(newRowTarget+k,0,rule,null,null,null,-1);
							}
							added = true;
						} else if (rule.position == 1 && f==this.firstRow) {
							added=true;
							if (rule.anchored) {
								newRowTarget = firstRow;
							} else {
								newRowTarget = f;
							}
							int count = 1;
							if (layoutMode == 1 && columnSpecs.size() > 1) {
								count = columnSpecs.size();
							}
							rule.groups.clear();
							for (int k=0; k < count; k++) {			
								data.add(newRowTarget+k,this.newEmptyRow());
								expando = new ExpansionGroup();
								expandos.add(newRowTarget+k,expando);
								rule.groups.add(expando);
								expando.inserted = true;
								expando.rule = rule;
								this.applySubtotals(newRowTarget+k,0,rule,null,null,null,-1);
							}
						}
						for (int v=0; v < rule.instanceCount; v++) {
							rule.rowCounters.set(v,rule.rowCounters.get(v) + 1);

							for (int w=0; w < rule.valueColumns.size(); w++) {
								rule.cellCounters.get(v).set(w,rule.cellCounters.get(v).get(w) + 1);
								boolean skip = false;

								Cell2 cell;
								// With position 1 the inserted row took index f, so the data row
								// now sits at f+1.
								if (added == true && rule.position == 1) {
									cell = data.get(f+1).get(rule.valueColumns.get(w));
								} else {
									cell = data.get(f).get(rule.valueColumns.get(w));
								}

								// With several instances, a cell tagged with measureIndex p feeds
								// only instance p, while -1 feeds every instance.
								int p = cell.measureIndex;
								boolean sameInstance = true;
								if (rule.instanceCount > 1 && p > -1 && p != v) {
									sameInstance = false;
								}
								if (sameInstance) {
									if (added == true && rule.position == 1) {
										val1 = NumericValue.parse(this.caseSensitive,cell.value);
									} else {
										val1 = NumericValue.parse(this.caseSensitive,cell.value);
										// The first row a position-0 grand total sees is the
										// grid's last row, so its value starts the total instead
										// of adding to it.
										if (added == true && rule.position == 0) {
											rule.setBase(v,w,val1);
											skip = true;
										}
										// Likewise for position 1: the scan starts at the last
										// row, so that value opens the total.
										if (rule.position == 1 && f==gridDepth-1) {
											rule.setBase(v,w,val1);
											skip = true;
										}
									}

									NumericValue value = NumericValue.isEmpty(val1) ? NumericValue.zero(caseSensitive) : val1;
									if (skip == false) {
										NumericValue total = rule.totals.get(v).get(w).value;
										rule.setTotal(v,w,NumericValue.add(NumericValue.isEmpty(total) ? NumericValue.zero(caseSensitive) : total, value));
									} else {
										rule.setTotal(v,w,value);
									}
									if (!NumericValue.isEmpty(val1)) {
										rule.setFlag(v,w,-1);
									}
									if (!skip) {
										NumericValue aggregate = rule.aggregates.get(v).get(w).value;

										int target = 0;
										// The aggregation type comes from the column spec of the
										// band-row cell for value column w, taken as column w +
										// firstDataRow. With no band row, target stays 0.
										if (bandRow > -1) {
											Cell2 bandCell = data.get(bandRow).get(w + this.firstDataRow);

											ReportItem dim = this.columnSpecs.size() > bandCell.columnIndex && bandCell.columnIndex > -1
													? this.columnSpecs.get(bandCell.columnIndex) : null;
											target = dim != null ? dim.aggregation : target;
										}
										applyAggregate(rule,v,w,target,aggregate,val1);
									}
								}
								if (added == true && rule.groups != null && rule.groups.size() > 0) {
									NumericValue nv = computeCell(rule,null,v,w);
									data.get(newRowTarget+v).get(rule.valueColumns.get(w)).value = NumericValue.isEmpty(nv) ? "0" : nv.toString();
								}
							}
							if (added == true && rule.groups != null && rule.groups.size() > 0) {
								for (int x=0; x < rule.labelColumns.size(); x++) {
									data.get(newRowTarget+v).get(rule.labelColumns.get(x)).value = rule.label;
								}
								if (rule.instanceCount > 1) {
									// With several instances, the last non-trailing column names
									// the spec of instance v. For example, cellCount 10 and
									// trailingRowCount 2 give column 7.
									int lastCol = this.cellCount - this.trailingRowCount-1;
									data.get(newRowTarget+v).get(lastCol).value = columnSpecs.get(v).getCaption();
								}
							}
						}
					} else {
						int newRow;
						String keyValuePrev, keyValueNew, keyValueNext;
						List<Cell2> prevRow, nextRow;
						nextRow = prevRow = null;
						keyValuePrev = keyValueNew = keyValueNext = null;
						// newRow follows the current data row, which sits one lower when a
						// subtotal was inserted above it.
						newRow = f;
						// a subtotal row was inserted at this position
						if (expandos.get(newRow).inserted) {
							newRow++;
						}
						List<Cell2> t = data.get(newRow);

						String masterKey = null;
						if (f > firstRow && !expandos.get(newRow-1).inserted) {
							prevRow = data.get(newRow-1);
							for (int j=0; j <= keyColumn; j++) {
								if (j==0) {
									keyValuePrev=prevRow.get(j).value;
								} else {
									keyValuePrev = keyValuePrev + ";" + prevRow.get(j).value;
								}
							}
						}

						masterKey = t.get(keyColumn).value;

						// This break leaves the loop over rules, so later rules are not applied to
						// this row.
						if (rule.anchored && rule.position == 1 && t.get(keyColumn).total) {
							break;
						}

						// Keys join columns 0..keyColumn with ";". For example, values East and Q1
						// with keyColumn 1 give "East;Q1".
						for (int j=0; j <= keyColumn; j++) { 
							if (j == 0) {
								keyValueNew = t.get(j).value;
							} else {
								keyValueNew = keyValueNew + ";" + t.get(j).value;
							}
						}

						if (newRow < gridDepth-1 && !expandos.get(newRow+1).inserted) {
							nextRow = data.get(newRow+1);
							for (int j=0; j <= keyColumn; j++) {
								if (j==0) {
									keyValueNext=nextRow.get(j).value;
								} else {
									keyValueNext = keyValueNext + ";" + nextRow.get(j).value;
								}
							}
						}

						boolean newValueRow=false;
						boolean appendMode = false;

						// Because the scan runs upward, the first row seen of a group is its last
						// row: the next key differs or there is no next row. The subtotal row goes
						// right below it, or at gridDepth when anchored.
						if (rule.position==0) {
							if (keyValueNext==null || (keyValueNext!=null && !keyValueNext.equals(keyValueNew))) {
								newValueRow = true;
								if (rule.anchored) {
									newRowTarget = gridDepth;
								} else {
									newRowTarget = newRow+1;
								}
								len=1;
								
								if (layoutMode == 1 && columnSpecs.size() > 1) {
									len = columnSpecs.size();
								}
								rule.groups.clear();
								// If there is no previous row, or it differs from t in any key
								// column by value or text, t itself is passed to applySubtotals as
								// the previous row.
								for (int z2 = 0; z2 <=keyColumn; z2++) {
									if (prevRow==null || (prevRow!=null && prevRow.get(z2).value!=null && !prevRow.get(z2).value.equals(t.get(z2).value))) {
										prevRow = t;
										break;
									} 
									if (prevRow!=null && prevRow.get(z2).text!=null && !prevRow.get(z2).text.equals(t.get(z2).text)) {
										prevRow = t;
										break;
									}
								}
								for (int k=0; k < len; k++) {
									data.add(newRowTarget+k,this.newEmptyRow());
									expando = new ExpansionGroup();
									expandos.add(newRowTarget+k,expando);
									rule.groups.add(expando);
									expando.inserted = true;
									expando.rule = rule;
									this.applySubtotals(newRowTarget+k,keyColumn + 1,rule,prevRow,t,nextRow,keyColumn);
								}
							}
							// When the previous key differs, the group's top row has been reached
							// and its total is written. The subtotal row is found by indexOf
							// because insertions above it may have moved it.
							if ((keyValuePrev==null || (keyValuePrev!=null && !keyValuePrev.equals(keyValueNew))) && rule.groups!=null && rule.groups.size() > 0) {
								newRowTarget = expandos.indexOf(rule.groups.get(0));
								appendMode = true;
							}
						} else if (rule.position==1 && (keyValuePrev==null || (keyValuePrev!=null && !keyValuePrev.equals(keyValueNew)) || newRow != f)) {
							newValueRow = true;
							if (rule.anchored) {
								newRowTarget = firstRow;
							} else {
								newRowTarget = newRow;
							}
							len=1;
							if (layoutMode == 1 && columnSpecs.size() > 1) {
								len = columnSpecs.size();
							}
							rule.groups.clear();

							for (int k=0; k < len; k++) {			
								data.add(newRowTarget+k,this.newEmptyRow());
								expando = new ExpansionGroup();
								expandos.add(newRowTarget+k,expando);
								rule.groups.add(expando);
								expando.inserted = true;
								expando.rule = rule;

								this.applySubtotals(newRowTarget+k,keyColumn + 1,rule,prevRow,t,nextRow,keyColumn);
							}
						}

						boolean rollback=false;
						ReportItem dim = null;
						boolean subTotalInserted = false;
						for (int v=0; v < rule.instanceCount; v++) {
							rule.rowCounters.set(v, rule.rowCounters.get(v) + 1);
							for (int w=0; w < rule.valueColumns.size(); w++) {
								Cell2 cell;
								if (newValueRow==true && rule.position == 1) {
									cell = data.get(newRow+1).get(rule.valueColumns.get(w));
								} else {
									cell = data.get(newRow).get(rule.valueColumns.get(w));
								}
								
								int p = cell.measureIndex; 
								boolean sameInstance = true;
								if (rule.instanceCount > 1 && p > -1 && p != v) {
									sameInstance = false;
								}
								// Columns of kind 23 aggregate per period key in periodValues
								// instead of one value, and dim is handed to computeCell.
								if (sameInstance && cell.columnIndex > -1 && columnSpecs.size()>cell.columnIndex
										&& columnSpecs.get(cell.columnIndex).kind==23) {
									dim = columnSpecs.get(cell.columnIndex);
									val1 = NumericValue.EMPTY;
									if (cell.periodValues != null) {
										Iterator<String> iterator = cell.periodValues.keySet().iterator();
										ExpansionRule.CellConfig cellConfig = rule.aggregates.get(v).get(w);
										while(iterator.hasNext()) {
											String key = iterator.next();
											NumericValue temp = cell.periodValues.get(key);
											val1 = this.applyAggregate(rule,v,w,-1,cellConfig.periodValues.get(key),temp);
											cellConfig.periodValues.put(key,val1);
										}
									}
									subTotalInserted = true;
								} else if (sameInstance) {
									dim = null;
									val1 = NumericValue.parse(this.caseSensitive,cell.value);
									if (newValueRow == true && rule.position == 0) {
										rule.setBase(v,w,val1);
										rule.setFlag(v,w,0);
										subTotalInserted=true;
									}

									// Empty cells add as zero; only non-empty ones set the flag to
									// -1.
									if (NumericValue.isEmpty(val1)) {
										val1 = NumericValue.zero(caseSensitive);
									} else {
										rule.setFlag(v,w,-1);
									}							

									if (subTotalInserted) {
										rule.setTotal(v,w,val1);
									} else {
										rule.setTotal(v,w,NumericValue.add(rule.totals.get(v).get(w).value, val1));
									}
								}

								if (sameInstance) {
									rule.cellCounters.get(v).set(w,rule.cellCounters.get(v).get(w) + 1);
									if (!subTotalInserted) {
										applyAggregate(rule,v,w,-1,rule.aggregates.get(v).get(w).value,val1);
									}
								}

								if ((appendMode == true && rule.position == 0) || (newValueRow==true && rule.position == 1 && rule.groups != null && rule.groups.size() > 0)) {
									NumericValue total = this.computeCell(rule,dim,v,w);
									
									String value2 = NumericValue.isEmpty(total) ? "0" : total.toString();
									data.get(newRowTarget+v).get(rule.valueColumns.get(w)).value = value2;

									// reset accumulator
									if ((appendMode == true && rule.position == 0 && newRowTarget > firstRow) || (newValueRow==true && rule.position == 1)) {
										rule.reset(v,w);
										rule.setBase(v,w,NumericValue.zero(caseSensitive));
										rule.setTotal(v,w,NumericValue.zero(caseSensitive));
										rule.cellCounters.get(v).set(w,0);
										if (w == rule.valueColumns.size()-1) {
											rule.rowCounters.set(v,0);
											rule.setFlag(v,-1,0);
										}
										rollback = true;
									}
								}
								if (newValueRow==true && rule.groups != null && rule.groups.size() > 0 && rule.position == 1) {
								}
							}
							if (newValueRow==true && rule.groups != null && rule.groups.size() > 0) {
								int labelColumn = rule.labelColumns.size() > 0 ? rule.labelColumns.get(0) : -1;
								// Anchored rows with a label column get the key in that column and
								// the label one column to its left, on all len rows.
								if (rule.anchored && labelColumn > 0) {
									for (int x=0; x < len; x++) {
										data.get(newRowTarget+x).get(labelColumn).value = masterKey;
									}
									for (int x=0; x < rule.labelColumns.size(); x++) {
										for (int x2=0; x2 < len; x2++) {
											data.get(newRowTarget+x2).get(rule.labelColumns.get(x)-1).value = rule.label;
										}
										if (rule.position == 1) {
											rule.setTotal(v,x,NumericValue.zero(caseSensitive));
											rule.cellCounters.get(v).set(x,0);
											rule.setFlag(v,x,0);
											rule.rowCounters.set(v,0);
										}
									}
								} else {
									data.get(newRowTarget+v).get(keyColumn).value = masterKey;
									for (int x=0; x < rule.labelColumns.size(); x++) {
										data.get(newRowTarget+v).get(rule.labelColumns.get(x)).value = rule.label;
										if (rule.position == 1) {
											rule.setTotal(v,x,NumericValue.zero(caseSensitive));
											rule.cellCounters.get(v).set(x,0);
											rule.setFlag(v,x,0);
											rule.rowCounters.set(v,0);
										}
									}
								}
								if (rule.instanceCount > 1) {
									int lastCol = this.cellCount - this.trailingRowCount-1;
									data.get(newRowTarget+v).get(lastCol).value = columnSpecs.get(v).getCaption();
								}
							}
						}
						
						// Clearing groups makes the next group insert its own subtotal rows.
						if (rollback == true) {
							rule.groups.clear();
						}
					}
				}
			}

			// Position-0 rules whose groups survived the scan get their final totals here;
			// groups.get(v) is the row of instance v.
			for (int z=0; z < e.size(); z++) {
				rule  = e.get(z);
				if (rule.position == 0 && rule.groups != null && rule.groups.size() > 0) {
					for (int v=0; v < rule.instanceCount; v++) {
						for (int w=0; w < rule.valueColumns.size(); w++) {
							NumericValue total = this.computeCell(rule, null, v, w); 
							String value3 = NumericValue.isEmpty(total) ? "0" : total.toString();
							data.get(expandos.indexOf(rule.groups.get(v))).get(rule.valueColumns.get(w)).value = value3;
						}
					}
				}
			}

			this.gridDepth = data.size(); 
			if (layoutMode == 0) {
			}
		}
		// Refreshed even when there are no rules.
		this.gridDepth = this.cells.size(); 
		if (this.gridDepth > 0) { 
			this.columnCount = this.cells.get(0).size();
		} 
	}

}
