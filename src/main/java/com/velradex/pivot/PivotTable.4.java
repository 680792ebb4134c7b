package com.velradex.pivot;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.velradex.numeric.NumericValue;
import com.velradex.report.engine.filter.FilterItem;
import com.velradex.formula.FormulaEvaluator;
import com.velradex.engine.report.query.ColumnRef;

public class PivotTable {
  // cache info
  private CacheInfo cacheInfo;

  public List<FilterItem> dataSources;

  private boolean caseSensitive = false;

  public String caption = null;
  public String label = null;

  private int cellMode = 0;

  public List<ReportItem> rowFields2;

  // column fields
  public List<ReportItem> colFields;
  // measures
  public List<ReportItem> measures;

  private ColumnRef evaluator; // column reference

  private FilterSet context;

  // table cells to render, one list per row
  public List<List<Cell2>> cells;

  public double maxValue = Double.NaN;
  private int baseOffset;
  public int firstDataRow;
  private int layoutMode = 0;
  private int trailingRowCount = 0;

  private List<ReportItem> colColumns;

  private int bandCount;

  private boolean hasStyle = false;

  private HashMap<String, Formula> aliasMap;

  private boolean updated = false;

  /**
   * Result of one formula evaluation. text is empty when the value is empty.
   */
  public class CellResult {
    public String text;
    public boolean negated;
    public Map<String, NumericValue> valueMap;
  }

  /**
   * Builds one data cell from the selected rows according to the field type: chart, formula, plain
   * value or aggregate.
   */
  private Cell2 formatCell(ReportItem currentField, boolean isExcluded, Cell2 emptyCell,
      List<Integer> selectedData, List<List<CellValue2>> tableCells, DecimalFormat displayFormat, boolean useIncludeMode,
      HashMap<Integer, Integer> selectedSet) {
    Cell2 result = null;
    String resultText = "";
    // Starts at zero, so sums and counts build on it.
    NumericValue doubleValue = NumericValue.zero(caseSensitive);
    Map<String, NumericValue> resultValues = null;
    int totalCount = 0;
    int groupStartIndex = 0;

    if (!isExcluded && currentField != null) {
      // Chart cell: one series per sorted group row (mode 1) or per entry (mode 2), each summing
      // values over the selected rows.
      if (currentField.type == 31 && emptyCell.cellType == 5) {
        result = new Cell2(emptyCell.cellType, emptyCell.fieldIndex, emptyCell.style,
            "",
            null, null, null, 0, -1, null, null, false, 0, cellMode);
        HashMap<String, List<ChartSeries>> chartSeries = new HashMap<String, List<ChartSeries>>();
        // setup a chart series
        CellMeta cellOption = currentField.cellOption;
        if (cellOption != null && selectedData.size() > 0) {
          if (cellOption.mode == 1) {
            if (cellOption.cache != null && cellOption.entries.size() > 0) {
              List<Integer> cacheSelected = cellOption.cache.selectedIndexes;
              if (selectedData.size() > 0) {
                ReportItem groupItem = cellOption.entries.get(0);
                // Rows are sorted ascending only when sortedRows is unset; later cells reuse that
                // order.
                if (groupItem.sortedRows == null) {
                  groupItem.sortChildren("asc");
                }
                List<ChartSeries> series = new ArrayList<ChartSeries>();
                for (int k = 0; k < groupItem.sortedRows.size(); k++) {
                  ChartSeries dis = new ChartSeries();
                  dis.name = cellOption.cache.getDisplayName();
                  dis.fieldKey = groupItem.sortedRows.get(k).fieldKey;
                  dis.format = groupItem.sortedRows.get(k).format;
                  dis.collator = NumericValue.zero(caseSensitive);
                  ItemSelector selector = groupItem.groupState.select(dis.fieldKey);
                  for (int r = 0; r < selectedData.size(); r++) {
                    int rowIndex = selectedData.get(r);
                    if (selector.contains(rowIndex)) {
                      NumericValue pointValue;
                      // Formula caches are evaluated per row. Other caches read the first selected
                      // cache column from the table.
                      if (cellOption.cache.type == 23) {
                        CellResult resultL = evaluateCell(cellOption.cache, cacheInfo, rowIndex, selectedData,
                            selectedSet, r, evaluator, context);
                        pointValue = NumericValue.parse(caseSensitive, resultL.text);
                        resultValues = resultL.valueMap;
                      } else {
                        pointValue = NumericValue.parse(caseSensitive,
                            tableCells.get(rowIndex).get(cacheSelected.get(0)).text);
                      }
                      dis.collator = NumericValue.add(dis.collator, pointValue);
                      // valueMap takes the map from the most recent formula evaluation, which can
                      // come from an earlier point or series.
                      dis.valueMap = resultValues;
                    }
                  }
                  series.add(dis);
                }
                chartSeries.put(cellOption.cache.getName(), series);
              }
            }
          } else if (cellOption.mode == 2) {
            if (cellOption.entries != null) {
              if (cellOption.entries.size() > 0 && selectedData.size() > 0) {
                List<ChartSeries> series = new ArrayList<ChartSeries>();
                for (int k = 0; k < cellOption.entries.size(); k++) {
                  ReportItem displayItem = cellOption.entries.get(k);
                  List<Integer> fieldCacheSelected = displayItem.selectedIndexes;
                  ChartSeries dis = new ChartSeries();
                  dis.name = displayItem.getName();
                  dis.fieldKey = displayItem.getDisplayName();
                  dis.format = displayItem.getDisplayName();
                  dis.collator = NumericValue.zero(caseSensitive);
                  // Entries without selected indexes keep a total of zero.
                  if (fieldCacheSelected.size() > 0) {
                    for (int r = 0; r < selectedData.size(); r++) {
                      int rowIndex = selectedData.get(r);
                      NumericValue pointValue = NumericValue.parse(caseSensitive,
                          tableCells.get(rowIndex).get(fieldCacheSelected.get(0)).text);
                      dis.collator = NumericValue.add(dis.collator, pointValue);
                    }
                  }
                  series.add(dis);
                }
                chartSeries.put("charts", series);
              }
            }
          }
        }
        // chartData is set even when the map is empty, and link may be null.
        result.chartData = chartSeries;
        result.link = cellOption;
      } else if (currentField.type == 23) {
        // In include mode an empty selectedSet gives an empty cell with count 0.
        if (selectedData.size() > 0 && (!useIncludeMode || (useIncludeMode && selectedSet.size() > 0))) { // must have selection
          totalCount = 0;
          boolean first = true;
          Map<String, NumericValue> variables = new HashMap<String, NumericValue>();
          boolean dirty = false;
          for (int r = 0; r < selectedData.size(); r++) {
            if (selectedData.get(r) > -1) {
              CellResult resultL = evaluateCell(currentField, cacheInfo, selectedData.get(r), selectedData, selectedSet,
                  r, evaluator, context);
              resultValues = resultL.valueMap;
              for (String _key : resultValues.keySet()) {
                variables.put(_key, variables.containsKey(_key)
                    ? NumericValue.add(variables.get(_key), resultValues.get(_key))
                    : resultValues.get(_key));
              }
              // A negated result is counted and ends the loop, so later rows are not evaluated.
              if (!resultL.text.equals("") || resultL.negated) {
                doubleValue = !first
                    ? (NumericValue.add(doubleValue, NumericValue.parse(caseSensitive, resultL.text)))
                    : (NumericValue.parse(caseSensitive, resultL.text));
                if (first == false) {
                  dirty = true;
                }
                first = false;
                if (resultL.negated) {
                  totalCount++;
                  break;
                }
              } else {
                totalCount++;
              }
            }
          }
          // Once two or more rows gave a value, the summed row results are replaced: the
          // expression is evaluated again on the variables summed across rows, so the cell shows
          // the formula of the totals rather than the total of the formulas.
          if (dirty == true) { // more than one result: evaluate again on the summed variables
            FormulaEvaluator formulaEvaluator = new FormulaEvaluator(caseSensitive, currentField.expressionText,
                currentField, variables);
            resultValues = variables;
            doubleValue = formulaEvaluator.evaluate();
          }
          resultText = !NumericValue.isEmpty(doubleValue) ? displayFormat.format(doubleValue.toDouble()) : "";
        }
        result = new Cell2(emptyCell.cellType, emptyCell.fieldIndex, emptyCell.style, resultText, null, null, null, 0,
            -1, null, null, false, 0, cellMode);
        result.count = totalCount;
        result.values = resultValues;
      } else if (currentField.type == 11 && currentField.aggrFunction == 0) {
        if (currentField.numeric) {
          if (selectedData.size() > 0 && currentField.selectedIndexes.size() > 0) {
            totalCount = selectedData.size();
            for (int k = 0; k < selectedData.size(); k++) {
              int rowIndex = selectedData.get(k);
              if (rowIndex > -1) {
                if (tableCells.size() > rowIndex) {
                  for (int q = 0; q < currentField.selectedIndexes.size(); q++) {
                    // In include mode only indexes present as keys in selectedSet are read.
                    if (!useIncludeMode || (useIncludeMode && selectedSet.containsKey(currentField.selectedIndexes.get(q)))) {
                      String value = tableCells.get(rowIndex).get(currentField.selectedIndexes.get(q)).text;
                      NumericValue c = NumericValue.parse(caseSensitive, value);
                      if (!NumericValue.isEmpty(c)) {
                        // Each non-empty value overwrites the previous one, so the last wins.
                        // totalCount also counts entries of -1.
                        resultText = displayFormat.format(c.toDouble());
                      }
                    }
                  }
                }
              }
            }
          }
        } else {
          if (selectedData.size() > 0 && currentField.selectedIndexes.size() > 0) {
            totalCount = selectedData.size();

            // A single selected row shows its own text; several rows show how many there are.
            if (totalCount == 1) { // only one selection
              if (selectedData.size() > 0 && currentField.selectedIndexes.size() > 0) {
                resultText = tableCells.get(selectedData.get(0)).get(currentField.selectedIndexes.get(0)).text;
              }
            } else {
              resultText = Integer.toString(totalCount);
            }
          }
        }
        result = new Cell2(emptyCell.cellType, emptyCell.fieldIndex, emptyCell.style, resultText, null, null, null, 0,
            -1, null, null, false, 0, cellMode);
        result.count = totalCount;
      } else {
        if (selectedData.size() > 0 && currentField.selectedIndexes.size() > 0) {
          groupStartIndex = currentField.sqlFunction;
          if (!currentField.calcMode) {
            groupStartIndex = 0; // do not use agg mode
          }
          boolean first = true;
          Set<String> duplicates = null;
          if (groupStartIndex == 6) {
            duplicates = new HashSet<String>();
          }
          for (int k = 0; k < selectedData.size(); k++) {
            int rowIndex = selectedData.get(k);
            if (rowIndex > -1) {
              if (tableCells.size() > rowIndex) {
                // Each row in range is counted once, however many selected indexes it has.
                totalCount++;
                for (int q = 0; q < currentField.selectedIndexes.size(); q++) {
                  if (!useIncludeMode || (useIncludeMode && selectedSet.containsKey(currentField.selectedIndexes.get(q)))) {
                    String value = tableCells.get(rowIndex).get(currentField.selectedIndexes.get(q)).text;
                    NumericValue c = NumericValue.parse(caseSensitive, value);
                    // first is cleared only by the first non-empty value, or by the count cases.
                    // Min and max start from that value rather than zero; otherwise the min of 5
                    // and 7 would be 0.
                    if (!NumericValue.isEmpty(c) && first == true) {
                      if (groupStartIndex == 3 || groupStartIndex == 2) { // min and max start from the first number
                        doubleValue = c;
                      }
                      first = false;
                    }
                    switch (groupStartIndex) {
                    case 0:
                      // Without aggregation each cell overwrites the previous one, so the last
                      // selected cell wins even when it is empty.
                      doubleValue = c;
                      break;
                    case 1:
                      if (!NumericValue.isEmpty(c)) {
                        doubleValue = NumericValue.add(doubleValue, c);
                      }
                      break;
                    case 2:
                      if (!NumericValue.isEmpty(c)) {
                        doubleValue = NumericValue.min(doubleValue, c);
                      }
                      break;
                    case 3:
                      if (!NumericValue.isEmpty(c)) {
                        doubleValue = NumericValue.max(doubleValue, c);
                      }
                      break;
                    case 4: // count
                      doubleValue = NumericValue.add(doubleValue, NumericValue.one(caseSensitive));
                      first = false;
                      break;
                    case 5:
                      if (!NumericValue.isEmpty(c)) {
                        doubleValue = NumericValue.add(doubleValue, c);
                      }
                      break;
                    case 6: // count distinct
                      // Distinct values are compared as raw text, so equal numbers written
                      // differently count twice, and an empty text counts once.
                      if (!duplicates.contains(value)) {
                        duplicates.add(value);
                        doubleValue = NumericValue.add(doubleValue, NumericValue.one(caseSensitive));
                      }
                      first = false;
                      break;
                    default:
                      break;
                    }
                  }
                }
              }
            }
          }
          // If no value was seen, first stays true and the text stays empty.
          resultText = !NumericValue.isEmpty(doubleValue) && !first
              ? displayFormat.format(doubleValue.toDouble())
              : resultText;
        }
        // The average divides the sum by totalCount, which counts every row in range, empty cells
        // included: 10 and 20 over three rows gives 10, not 15. With a single row the plain sum
        // set above is kept.
        if (groupStartIndex == 5 && !NumericValue.isEmpty(doubleValue)) { // calculate avg result
          if (totalCount > 1) {
            resultText = displayFormat
                .format(NumericValue.divide(doubleValue, new NumericValue(caseSensitive, totalCount)).toDouble());
          }
        }
        result = new Cell2(emptyCell.cellType, emptyCell.fieldIndex, emptyCell.style, resultText, null, null, null, 0,
            -1, null, null, false, 0, cellMode);
        result.count = totalCount;
      }
    } else // excluded or without a field: copy the empty cell
    {
      // On this path the result is null when emptyCell is null.
      if (emptyCell != null) {
        result = new Cell2(emptyCell.cellType, emptyCell.fieldIndex, emptyCell.style, resultText,
            null, null, null, 0, -1, null, null, false, 0, cellMode);
      }
    }
    return result;
  }

  /**
   * Applies the field's style to the cell and returns a pinned row to reuse, or null.
   */
  private List<Cell2> applyStyle(FieldStyle field, Cell2 cellValue, List<Cell2> rowProcessor, int k) {
    List<Cell2> row;
    row = null;
    if (field != null && field.kind == 1 && field.styleName != null
        && !field.styleName.equals("")) {
      cellValue.cellStyleName = field.styleName;
      hasStyle = true;
    }
    if (field != null && field.range != null) {
      cellValue.fontStyle = field.range.rangeName;
      cellValue.dataKey = field.dataKey;
      cellValue.styled = true;
      cellValue.wrap = field.wrap;
    }
    if (field != null && field.rows != null && field.rows.size() > 0) {
      cellValue.listed = true;
      cellValue.dataKey = field.dataKey;
      cellValue.styled = true;
      cellValue.wrap = field.wrap;

      if (k > 0 && field.pinned != null) {
        // The pinned row is kept only while its text at position k-1 matches the current row's. A
        // change drops it, and the current row becomes pinned.
        if (!field.pinned.get(k - 1).text.equals((rowProcessor.get(k - 1).text))) { // value changed
          field.pinned = null;
        }
      }
      // Returns the pinned list while it still holds. Otherwise it pins rowProcessor itself, not a
      // copy, and returns null.
      if (field.pinned != null) {
        row = field.pinned;
      } else {
        field.pinned = rowProcessor;
      }
    }

    return row;
  }

  private CellResult evaluateCell(ReportItem field, CacheInfo cacheInfo_, int rowIndex, List<Integer> selectedData,
      HashMap<Integer, Integer> selectedSet, int selectedItem, ColumnRef evaluator_, FilterSet context_) {
    CellResult result = new CellResult();
    String resultText = "";
    boolean negated = false;
    String expressionText = field.expressionText;
    // Without an expression the result is an empty text, not negated, with a null valueMap.
    if (expressionText != null) {
      FormulaEvaluator formulaEvaluator = new FormulaEvaluator(
          caseSensitive,
          expressionText, field, cacheInfo_, rowIndex,
          selectedData, selectedSet, selectedItem, evaluator_, context_);
      NumericValue doubleValue = formulaEvaluator.evaluate();
      resultText = NumericValue.isEmpty(doubleValue) ? "" : doubleValue.toString();
      negated = formulaEvaluator.negated;

      result.valueMap = formulaEvaluator.valueMap;
    }

    result.text = resultText;
    result.negated = negated;
    return result;
  }

  // inserts blank cells at the collected points
  private void insertPlaceholders(List<List<Cell2>> rowCells, List<List<Cell2>> colCells) {
    Cell2 element = null;
    Cell2 cEle = null;

    List<InsertPoint> points = new ArrayList<InsertPoint>();
    int totalNoOfRowFields = layoutMode == 0 ? (bandCount - this.trailingRowCount - 1) : -1;
    if (rowCells != null) {
      if (rowFields2.size() > 0) {
        // scan each row field for formulas
        for (int k = 0; k < rowFields2.size(); k++) {
          ReportItem rField = rowFields2.get(k);
          if (rField.formulas != null && rField.formulas.size() > 0) {
            collectInsertPoints(rowCells, colCells, rField, rField.formulas.get(0), k, points);
          }
        }
        if (points.size() > 0) {
          for (int p = 0; p < points.size(); p++) {
            element = new Cell2();
            element.cellType = 4;

            for (int row = 0; row < rowCells.size(); row++) {
              // The same Cell2 instance goes into every row. Each insert shifts later cells right,
              // so points take effect in the order they were collected.
              rowCells.get(row).add(points.get(p).row, element);
            }
            for (int row = 0; row < colCells.size(); row++) {
              cEle = new Cell2();
              cEle.cellType = 4;
              for (int cols = 0; cols < colCells.size(); cols++) {
                colCells.get(cols).add(points.get(p).row, cEle);
              }
            }
          }
        }
      }
    }
  }

  // collects the positions where blank cells go for a row field
  private void collectInsertPoints(List<List<Cell2>> rowCells, List<List<Cell2>> colCells,
      ReportItem rField, FieldOption formula, int k, List<InsertPoint> points) {
    int sumRow = layoutMode == 0 ? (bandCount - this.trailingRowCount - 1) : -1;
    // Row indexes skip the band at sumRow. With bandCount 5 and trailingRowCount 1, sumRow is 3,
    // so field 2 maps to row 2 and field 3 to row 4. When layoutMode is not 0, sumRow is -1 and
    // every field moves down one row.
    int row = k < sumRow ? k : k + 1;
    // The previous row also steps over sumRow. For row 4 above, row 3 would be that band, so row 2
    // is used. A result of -1 means there is no previous row.
    int prevRow = sumRow > -1 && (row - 1) < sumRow ? (row - 1) : (row - 2);
    int columnCount = rowCells.get(row).size();
    if (layoutMode == 0) { // one point per measure wherever the previous row changes
      int index = -1, lvk = -1;
      for (int c = this.firstDataRow; c < columnCount; c++) {
        int prevKey = prevRow > -1 ? rowCells.get(prevRow).get(c).cellType : -1;
        // A point is added where the previous row's cell type differs from the column before, and
        // always at the last column. With no previous row, prevKey stays -1, so only the last
        // column qualifies.
        if ((c > this.firstDataRow && index != prevKey) || c == (columnCount - 1)) {
          int realCol;
          for (int col = 0; col < (this.measures.size()); col++) {
            realCol = col;
            // The column position c goes into the row slot of InsertPoint, and insertPlaceholders
            // uses that slot as the insert index within each row list.
            points.add(new InsertPoint(rField, formula, c, realCol));
          }
        }
        index = prevKey;
      }
    } else {
      for (int c = this.firstDataRow; c < columnCount; c++) {
        points.add(new InsertPoint(rField, formula, c, -1));
      }
    }
  }

  private void mergeDuplicateRows(int mode) {
    // for each rows; check rows type;
    List<ReportItem> groupingKeys = new ArrayList<ReportItem>();
    List<ReportItem> assgins = new ArrayList<ReportItem>();
    // build grouping set
    for (int k = 0; k < colFields.size(); k++) {
      // assgins stays aligned with colFields, so a cell's fieldIndex finds its grouping item
      // directly. A null entry marks a column that is not regrouped.
      if (colFields.get(k).type == 17) {
        groupingKeys.add(colFields.get(k));
        assgins.add(colFields.get(k));
      } else if (colFields.get(k).type == 22
          && colFields.get(k).customType == 114) {
        groupingKeys.add(colFields.get(k));
        assgins.add(colFields.get(k));
      } else {
        assgins.add(null); // keeps positions aligned
      }
    }
    // Without grouping columns, cells is left untouched.
    if (groupingKeys.size() > 0) // rows must be grouped.
    {
      List<List<Cell2>> mergedCells = new ArrayList<List<Cell2>>();
      HashMap<String, List<Cell2>> groupedRows = new HashMap<String, List<Cell2>>();
      ReportItem element;
      List<Cell2> buffer;
      String key = null;
      for (int i = 0; i < cells.size(); i++) {
        key = "";
        // scan cells for including to a key
        List<Cell2> row = cells.get(i);
        for (int j = 0; j < this.firstDataRow; j++) {
          if (row.get(j).cellType == mode) {
            // fetch group elements
            element = assgins.get(row.get(j).fieldIndex);
            if (element != null) {
              // applyGrouping rewrites the cell text in place, also in rows that are kept.
              String text = element.applyGrouping(row.get(j).text);
              row.get(j).text = text;
              // The key joins header texts with ";". Only cells before firstDataRow whose type
              // equals mode or 3 contribute.
              key += text + ";";
            } else
            {
              key += row.get(j).text + ";";
            }
          } else if (row.get(j).cellType == 3) {
            key += row.get(j).text + ";";
          }
        }
        // The first row with a key is kept in its original order. Later rows with that key are
        // folded into it and dropped.
        if (!groupedRows.containsKey(key)) {
          mergedCells.add(row);
          groupedRows.put(key, row);
        } else { // add the values into the first row with this key
          buffer = groupedRows.get(key);
          String cellText, valueText;
          for (int k = this.firstDataRow; k < row.size(); k++) {
            cellText = row.get(k).text;
            valueText = buffer.get(k).text;
            NumericValue v1 = NumericValue.parse(caseSensitive, cellText), v2 = NumericValue.parse(caseSensitive,
                valueText);
            // Data cells are summed, so 2 and 3 give 5. A single number is kept as is, and two
            // non-numbers give an empty text.
            if (!NumericValue.isEmpty(v1) && !NumericValue.isEmpty(v2)) // add
            {
              NumericValue sum = NumericValue.add(v1, v2);
              buffer.get(k).text = sum.toString(); // merged value
            } else if (!NumericValue.isEmpty(v1)) {
              buffer.get(k).text = v1.toString();
            } else if (!NumericValue.isEmpty(v2)) {
              buffer.get(k).text = v2.toString();
            } else // both missing
            {
              buffer.get(k).text = "";
            }
          }
        }
      }
      this.cells = mergedCells;
    }
  }

  /**
   * Position for a blank cell. row holds the column position used as the insert index.
   */
  public class InsertPoint {
    public ReportItem field = null;
    public int row = -1;
    public FieldOption axis = null;
    public int column = -1;

    public InsertPoint(ReportItem field, FieldOption axis, int row, int column) {
      this.field = field;
      this.axis = (axis);
      this.row = row;
      this.column = column;
    }
  }

  /**
   * collator holds the series total.
   */
  public class ChartSeries {
    public int width = 50;
    public int height = 30;
    public NumericValue collator;
    public String name;
    public String format;
    public String fieldKey;
    public Map<String, NumericValue> valueMap;
  }
}
