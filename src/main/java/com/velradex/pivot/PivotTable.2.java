package com.velradex.pivot;

import edu.emory.mathcs.backport.java.util.Collections;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the header cells and rows, the data array and the sort keys of a pivot table.
 */
public class PivotTable {

    private static final Logger log = LoggerFactory.getLogger(PivotTable.class);

    private CacheInfo context;

    // report information
    public String caption = null;
    public String label = null;
    private int depth = 0;
    public double maxValue = Double.NaN;
    public int rowCount;

    // orientation of table: 0 is horizontal (default), 1 is vertical
    private int layoutMode = 0;

    private int trailingRowCount = 0;

    private List<ReportItem> pageFields;
    private List<ReportItem> colColumns;
    private List<ReportItem> columnSpecs;
    private List<ReportItem> extraFields;
    private Set<String> keys = null;

    // cell coordinates
    public List<List<Cell2>> cells;

    // report fields
    public List<ReportItem> rowFields2;
    public List<ReportItem> colFields;
    public List<ReportItem> measures;
    public List<ReportItem> filterFields;

    private int cellCount;
    private int bandCount;
    public int columnCount = 0;
    private List<FilterItem2> filters;
    /**
     * Entry i belongs to cell column cellCount + i; every move or removal of a column is applied
     * here too to keep them aligned.
     */
    private List<List<FilterItem2>> rowGroups;
    private int colIndex;

    // sorting
    private List<SortKey> sortKeys;
    private HashMap<String, ItemEntry> itemsByName;
    private HashMap<String, ItemEntry> itemsByKey;
    public HashMap<String, FormatEntry> formatsByName;
    public String subtitle = null;

    /**
     * One sort level. ascending is filled from a numeric flag, not from direction; aggregate marks
     * measure keys.
     */
    class SortKey {
        public List<Integer> columnIndexes = new ArrayList<Integer>();
        public String direction;
        public boolean ascending;
        public boolean aggregate;
        public List<Integer> fallbackIndices;

        public SortKey() {}
    }

    /**
     * title is the ";"-joined key that merges combinations in nest mode; cells holds the
     * combination's cells in column order.
     */
    public class HeaderKey {
        public String title = "";
        public List<CellValue2> cells = new ArrayList<CellValue2>();
    }

    /**
     * Fills the header bands for columns 0 to cellCount + columnCount; cm is the number of
     * adjacent columns sharing one group value.
     */
    private void buildHeaderCells() {
        // number of times each column band item is repeated
        int cm = 0;
        colIndex = cellCount + columnCount;

        // Bands are filled from the last, which holds measure titles, up to band 0; each band gets
        // colIndex new cells.
        int band = bandCount - 1;
        while (band >= 0) {
            if (layoutMode == 0) {
                if (band == bandCount - 1) {
                    cm = columnSpecs.size();
                } else {
                    // Only the band directly below counts here; deeper bands are not multiplied
                    // in, unlike the vertical layout.
                    if (rowFields2.size() > band + 1) {
                        for (int x = band + 1; x < rowFields2.size(); x++) {
                            if (x == band + 1) {
                                // distinct value count in this column band
                                cm = rowFields2.get(x).groupState.size();
                            }
                        }
                    } else {
                        cm = 1;
                    }

                    // Each group value spans all measure columns: 2 values below and 3 specs give
                    // cm 6.
                    if (columnSpecs.size() > 1) {
                        cm *= columnSpecs.size();
                    }
                }
            } else {
                // cm is the product of the group sizes of all bands below: sizes 2 and 3 give 6.
                if (colFields.size() > band) {
                    for (int x = band + 1; x < rowFields2.size(); x++) {
                        if (x == band + 1) {
                            // distinct value count in this column band
                            cm = rowFields2.get(x).groupState.size();
                        } else {
                            cm *= rowFields2.get(x).groupState.size();
                        }
                    }
                    // An empty group makes the product 0; forcing 1 keeps the group branch
                    // reachable, since it needs cm above 0.
                    if (cm == 0) {
                        cm = 1;
                    }
                } else {
                    cm = 1;
                }
            }
            for (int c = 0; c < colIndex; c++) {
                Cell2 cell = new Cell2(0, c, c, "", null, null, null, 0, -1, null, null, false, 0, depth);
                cells.get(band).add(cell);

                if (layoutMode == 0) {
                    // column fields and row groups titles
                    if (band == bandCount - 1 && cellCount > 0 && c < cellCount) {
                        cell.assign(1, c, c,
                                        colFields.get(c).getDisplayName(), null, null, null,
                                        1, -1, null, null, false, 0, depth);
                    }
                    // titles measures
                    else if (band == bandCount - 1 && c >= cellCount && columnSpecs.size() > 0) {
                        // Measure titles cycle through the column specs: 3 specs, cellCount 2 and
                        // column 6 give measure 1. The index is used on measures, so measures
                        // needs at least as many entries as columnSpecs.
                        int ci = (c - cellCount) % columnSpecs.size();
                        cell.assign(3, ci, ci,
                                        measures.get(ci).getDisplayName(), null, null, null,
                                        1, -1, null, null, false, 0, depth);
                    }
                    else if (c >= cellCount && cm > 0) {
                        // Each group value repeats over cm adjacent columns, then the sequence
                        // wraps at the group count. Example: cellCount 2, cm 3 and two values give
                        // columns 2-4 value 0, 5-7 value 1 and 8 value 0 again. The division is
                        // integer division, so Math.floor changes nothing.
                        int ci = (int) Math.floor((c - cellCount) / cm) % rowFields2.get(band).groupState.size();
                        GroupValue gv = rowFields2.get(band).groupState.get(ci);
                        cell.assign(2, band, band,
                                        gv.text, gv.displayText, gv.style, gv.value,
                                        0, -1, null, null, false, 0, depth);
                    }
                    else if (c == cellCount - 1 && band < colColumns.size()) {
                        cell.assign(2, band, band,
                                        rowFields2.get(band).getDisplayName(), null, null, null,
                                        1, -1, null, null, false, 0, depth);
                    }
                } else {
                    // c stops one short of cellCount, leaving the last label column for the row
                    // field title.
                    if (band == bandCount - 1 && cellCount > 0 && c < cellCount - 1) {
                        cell.assign(1, c, c,
                                        colFields.get(c).getDisplayName(), null, null, null,
                                        1, -1, null, null, false, 0, depth);
                    }
                    else if (c >= cellCount && cm > 0) {
                        int ci = (int) Math.floor((c - cellCount) / cm) % colColumns.get(band).groupState.size();
                    }
                    else if (c == cellCount - 1) {
                        cell.assign(2, band, band,
                                        rowFields2.get(band).getDisplayName(), null, null, null,
                                        1, -1, null, null, false, 0, depth);
                    }
                }
            }
            band--;
        }
    }

    /**
     * Initializes the table headers and the sort keys of the row fields, then builds the header array.
     */
    private void processHeaders() {
        log.debug(">> processing header information");
        // Default width; replaced by the context item count when there are row fields with
        // trailing rows or measures, or by the measure count, 1 when vertical, without row fields.
        colIndex = cellCount + columnCount;
        if (rowFields2.size() > 0) {
            if (trailingRowCount != 0 || measures.size() != 0) {
                colIndex = context.getItems().size();
            }
        } else {
            colIndex = measures.size();
            if (layoutMode == 1) {
                colIndex = 1;
            }
        }
        List<CellValue2> tmpCellValues = null;
        List<Integer> tmpSlicerKeys = null;
        // One sort key per row field, in band order. ascending comes from the numeric flag, true
        // for non-numeric fields, not from direction. With no row fields or no context, sortKeys
        // is an empty list.
        List<SortKey> sk = new ArrayList<SortKey>();
        if (rowFields2.size() > 0 && context != null) {
            for (int b = 0; b < rowFields2.size(); b++) {
                sk.add(new SortKey());
                sk.get(b).columnIndexes = rowFields2.get(b).selectedIndexes;
                sk.get(b).direction = rowFields2.get(b).sortOrder;
                sk.get(b).ascending = !rowFields2.get(b).numeric;
                sk.get(b).aggregate = false;
            }
        }
        sortKeys = sk;

        int c = 0;
        // c advances with cm, so both always hold the same label column.
        for (int cm = 0; cm < cellCount; cm++) {
            for (int r = 0; r < bandCount; r++) {
                // Only bands shorter than this column get a new cell, so existing cells are kept.
                if (cells.get(r).size() <= cm) {
                    Cell2 cell = new Cell2(0, 0, 0,
                            "", null, null, null,
                            0, -1, null, null, false, 0, depth);
                    cells.get(r).add(cell);
                    if (layoutMode == 0) {
                        // column fields and row groups titles
                        if (r == bandCount - 1 && cellCount > 0) {
                            ReportItem item = colFields.get(c);

                            // The appended title cells lengthen the last band, so the next label
                            // columns find it already filled and get no title from this loop. With
                            // k extra items, columns cm+1 to cm+k are skipped there.
                            if (item.itemType == 90 && item.getSelectMode() == 2) {
                                cells.get(r).get(cm).assign(1, c, c,
                                        item.getDisplayName(), null, null, null,
                                        1, -1, null, null, false, 0, depth);
                                // one more title cell for each field item after the sort index
                                for (int b1 = item.getSortIndex() + 1; b1 < item.fieldItems.size(); b1++) {
                                    Cell2 labelCell = new Cell2(0, 0, 0,
                                            "", null, null, null,
                                            0, -1, null, null, false, 0, depth);
                                    cells.get(r).add(labelCell);
                                    labelCell.assign(1, c, c,
                                            item.fieldItems.get(b1).getDisplayName(), null, null, null,
                                            1, -1, null, null, false, 0, depth);
                                }
                            } else {
                                cells.get(r).get(cm).assign(1, c, c,
                                        item.getDisplayName(), null, null, null,
                                        1, -1, null, null, false, 0, depth);
                            }

                        } else if (c == cellCount - 1 && r < this.colColumns.size()) {
                            cells.get(r).get(cm).assign(2, r, r,
                                    rowFields2.get(r).getDisplayName(),
                                    null, null, null,
                                    1, -1, null, null, false, 0, depth);
                        }
                    } else {
                        // column fields and row groups title
                        if (r == bandCount - 1 && cellCount > 0 && cm < cellCount - 1) {
                            cells.get(r).get(cm).assign(1, c, c,
                                    colFields.get(c).getDisplayName(), null, null, null,
                                    1, -1, null, null, false, 0, depth);
                        } else if (cm == cellCount - 1 && rowFields2.size() > r) {
                            cells.get(r).get(cm).assign(2, r, r,
                                    rowFields2.get(r).getDisplayName(), null, null, null,
                                    1, -1, null, null, false, 0, depth);
                        }
                    }
                }
            }
            c++;
        }
        HashMap<String, Boolean> verifiedRowLabels = new HashMap<String, Boolean>();
        buildHeaderArray(cellCount, verifiedRowLabels, tmpCellValues, tmpSlicerKeys);
    }

    /**
     * Collects one filter item for each distinct combination of row field values that matches rows.
     * Combinations whose key was seen before are skipped.
     * @param headerLevel Column band index.
     * @param verifiedRowLabels Keys of the combinations already handled.
     * @param tmpCellValues List of cell values.
     * @param tmpSlicerKeys List of slicer keys.
     */
    private void buildHeaderArray(int headerLevel, HashMap<String, Boolean> verifiedRowLabels, List<CellValue2> tmpCellValues, List<Integer> tmpSlicerKeys) {
        log.debug(">> preparing header array");
        HashMap<String, FilterItem2> hc = new HashMap<String, FilterItem2>();
        boolean nest = false;

        // Nest mode merges combinations that share a header key instead of giving each its own
        // filter. It is on as soon as one column has type 22 or 71 with field items and custom
        // type 112 or 114, or a non-empty cmapUid.
        for (int c = 0; c < this.colColumns.size(); c++) {
            if ((colColumns.get(c).itemType == 22 || colColumns.get(c).itemType == 71)
                    && colColumns.get(c).fieldItems.size() > 0
                    && (colColumns.get(c).customType == 114 || colColumns.get(c).customType == 112)) {
                nest = true;
                break;
            }
            if (colColumns.get(c).cmapUid != null && !"".equals(colColumns.get(c).cmapUid)) {
                nest = true;
                break;
            }
        }

        for (int c = 0; c < colIndex; c++) {
            if (rowFields2.size() > 0) {
                List<List<CellValue2>> allCellValues = buildCombinations(c, this.colColumns);

                for (int v = 0; v < allCellValues.size(); v++) {
                    boolean cv = false;
                    // key of the row with data
                    String runningTitle = buildRowKey(rowFields2, allCellValues.get(v));
                    if (verifiedRowLabels.containsKey(runningTitle)) {
                        cv = true;
                    }

                    if (!cv) {
                        List<Integer> matchingRows =
                                filterRowIndices(cells, allCellValues.get(v), this.colColumns, null, null, null, false);
                        HashMap<Integer, Integer> keyMap = collectKeyMap(allCellValues.get(v), this.colColumns);
                        // The key is recorded before the match check, so a combination without
                        // matching rows is not tried again for later columns.
                        verifiedRowLabels.put(runningTitle, true);

                        if (matchingRows.size() != 0) {
                            // replace the cell values by the ones the row fields resolve
                            for (int b = 0; b < allCellValues.size(); b++) {
                                if (allCellValues.get(b) != null) {
                                    for (int bb = 0; bb < allCellValues.get(b).size(); bb++) {
                                        if (bb < rowFields2.size()) {
                                            CellValue2 cv2 = rowFields2.get(bb).resolveCell(allCellValues.get(b).get(bb), true);
                                            if (cv2 != null) {
                                                allCellValues.get(b).set(bb, cv2);
                                            }
                                        }
                                    }
                                }
                            }

                            if (nest) {
                                HeaderKey hk = buildHeaderKey(allCellValues.get(v), this.colColumns);
                                // The merge reaches rowGroups too, because the same filter object
                                // sits in filters and rowGroups.
                                if (hc.containsKey(hk.title)) {
                                    hc.get(hk.title).merge(allCellValues.get(v), matchingRows, keyMap);
                                } else {
                                    FilterItem2 fc = new FilterItem2(allCellValues.get(v), matchingRows, keyMap);
                                    hc.put(hk.title, fc);

                                    this.filters.add(fc);
                                    List<FilterItem2> valueIndices = new ArrayList<>();
                                    valueIndices.add(fc);
                                    this.rowGroups.add(valueIndices);
                                }
                            }
                            else {
                                // Here filters and rowGroups get two separate objects built from
                                // the same arguments.
                                this.filters.add(new FilterItem2(allCellValues.get(v), matchingRows, keyMap));
                                List<FilterItem2> valueIndices = new ArrayList<>();
                                valueIndices.add(new FilterItem2(allCellValues.get(v), matchingRows, keyMap));
                                this.rowGroups.add(valueIndices);
                            }
                        }
                    }
                }
            } else {
                // Without row fields each column gets one empty filter item with no rows and a
                // null key map.
                filters.add(new FilterItem2(new ArrayList<>(), new ArrayList<>(), null));
                List<FilterItem2> valueIndices = new ArrayList<>();
                valueIndices.add(new FilterItem2(new ArrayList<>(), new ArrayList<>(), null));
                this.rowGroups.add(valueIndices);
            }
        }

        finalizeHeaders();
    }

    private void finalizeHeaders() {
        log.debug(">> finalize headers");

        // sorting table
        if (filters.size() > 0 && sortKeys != null && sortKeys.size() > 0) {
            RowComparator2 rc = new RowComparator2();
            rc.sortKeys = sortKeys;
            Collections.sort(filters, rc);
        }

        int firstColumn = cellCount;
        String sb = null;
        int cd = 0;
        colIndex = filters.size();

        if (rowFields2.size() > 0 && measures.size() > 0) {
            // In the horizontal layout each filter gets one column per measure: 4 filters and 3
            // measures give 12 columns.
            if (this.layoutMode == 0) colIndex *= this.measures.size();
            // When the width changed, rowGroups is rebuilt with one placeholder per column, so
            // buildHeaderRows can set entries by column index.
            if (colIndex != filters.size()) {
                this.rowGroups = new ArrayList<>();
                for (int c = 0; c < colIndex; c++) {
                    List<FilterItem2> valueIndices = new ArrayList<>();
                    valueIndices.add(new FilterItem2(new ArrayList<>(), new ArrayList<>(), null));
                    this.rowGroups.add(valueIndices);
                }
            }
        }

        // Every band gets colIndex empty cells after the label columns; buildHeaderRows replaces
        // them by position.
        for (int c = 0; c < colIndex; c++) {
            for (int cm = 0; cm < bandCount; cm++) {
                Cell2 dc = new Cell2(0, 0, 0,
                        "", null, null, null,
                        0, -1, null, null, false, 0, depth);
                cells.get(cm).add(dc);
            }
        }

        buildHeaderRows(firstColumn, sb, cd);
    }

    private void buildHeaderRows(int c, String cmax, int cnt) {
        log.debug(">> header build");
        int l = this.filters.size();
        List<CellValue2> tmpCellValues = null;
        String runningTitle2 = null;
        int bw = -1;
        // bw is the band holding measure titles: bandCount 4 and trailingRowCount 1 give 2. It
        // stays -1 unless the layout is horizontal with row fields.
        if (this.layoutMode == 0 && rowFields2.size() > 0) bw = bandCount - trailingRowCount - 1;

        FilterItem2 fi = null;
        int mm = 0;

        Map<Integer, Integer> am = new HashMap<Integer, Integer>();
        // am maps each position to the same measure index, and mm ends equal to the measure count.
        for (int b = 0; b < measures.size(); b++) {
            am.put(mm, b);
            mm++;
        }

        for (int cm = 0; cm < l; cm++) {
            if (rowFields2.size() > 0) {
                fi = filters.get(cm);
                tmpCellValues = filters.get(cm).cellValues;
                if (bw > 0)
                    runningTitle2 = filters.get(cm).cellValues.get(bw - 1).text;
            }

            for (int b = 0; b < bandCount; b++) {
                if (rowFields2.size() > 0) {
                    if (this.layoutMode == 0) {
                        // row attributes/metrics
                        for (int cn = 0; cn < measures.size(); cn++) {
                            if (b == bw) {
                                // Type 31 measures get cell kind 5, all others kind 3.
                                if (measures.get(cn).itemType == 31) {
                                    cells.get(b).set(c + cn,
                                            new Cell2(5, measures.get(cn).extraCount, cn, measures.get(cn).getDisplayName(),
                                                    null, null, null, 1, -1, null, null, false, 0, depth));
                                } else {
                                    cells.get(b).set(c + cn,
                                            new Cell2(3, measures.get(cn).extraCount, cn, measures.get(cn).getDisplayName(),
                                                    null, null, null, 1, -1, null, null, false, 0, depth));
                                }
                            } else if (b < bw) {
                                cells.get(b).set(c + cn,
                                        new Cell2(2, b, b, tmpCellValues.get(b).text, tmpCellValues.get(b).displayText,
                                                tmpCellValues.get(b).style, tmpCellValues.get(b).value, 0, -1, tmpCellValues.get(b).link, tmpCellValues.get(b).tooltip,
                                                tmpCellValues.get(b).color, tmpCellValues.get(b).flag, depth));
                            } else {
                                // Bands below bw show the value of the band above, because band bw
                                // holds the measure title. Example with bw 2: bands 0 and 1 show
                                // values 0 and 1, band 3 shows value 2.
                                cells.get(b).set(c + cn,
                                        new Cell2(2, b - 1, b - 1, tmpCellValues.get(b - 1).text,
                                                tmpCellValues.get(b - 1).displayText, tmpCellValues.get(b - 1).style, tmpCellValues.get(b - 1).value,
                                                0, -1, tmpCellValues.get(b - 1).link, tmpCellValues.get(b - 1).tooltip,
                                                tmpCellValues.get(b - 1).color, tmpCellValues.get(b - 1).flag, depth));
                            }
                            List<FilterItem2> valueIndices = new ArrayList<>();
                            valueIndices.add(fi);
                            // Every measure column of this filter points to the same filter, at
                            // index column - cellCount.
                            this.rowGroups.set(c + cn - cellCount, valueIndices);
                        }
                    } else {
                        // row attributes/metrics
                        cells.get(b).set(c, new Cell2(2, b, b, tmpCellValues.get(b).text,
                                    tmpCellValues.get(b).displayText, tmpCellValues.get(b).style, tmpCellValues.get(b).value,
                                    0, -1, tmpCellValues.get(b).link, tmpCellValues.get(b).tooltip,
                                    tmpCellValues.get(b).color, tmpCellValues.get(b).flag, depth));

                        if (b == 0) {
                            List<FilterItem2> valueIndices = new ArrayList<>();
                            valueIndices.add(fi);
                            this.rowGroups.set(c - cellCount, valueIndices);
                        }
                    }
                } else if (this.layoutMode == 0) {
                    // Without row fields the columns cycle through the measures: column cm uses
                    // measure cm % mm. This needs at least one measure, as mm of 0 throws
                    // ArithmeticException.
                    int cn = am.get(cm % mm);

                    if (measures.get(cn).itemType == 31) {
                        cells.get(b).set(c,
                                new Cell2(5, measures.get(cn).extraCount, cn, measures.get(cn).getDisplayName(),
                                        null, null, null, 1, -1, null, null, false, 0, depth));
                    } else {
                        cells.get(b).set(c,
                                new Cell2(3, measures.get(cn).extraCount, cn, measures.get(cn).getDisplayName(),
                                        null, null, null, 1, -1, null, null, false, 0, depth));
                    }

                    if (b == 0) {
                        List<FilterItem2> valueIndices = new ArrayList<>();
                        valueIndices.add(fi);
                        this.rowGroups.set(c - cellCount, valueIndices);
                    }
                }
            }
            // c is the next free column; with row fields in the horizontal layout each filter
            // takes one column per measure.
            if (this.rowFields2.size() > 0 && this.layoutMode == 0) c += measures.size();
            else c++;
        }
        buildDataArray();
    }

    // merges columns whose values are equal after the calculated attributes applied their grouping
    private void mergeDuplicateRows() {
        log.debug(">> measure metric column updating");
        List<ReportItem> cfa = new ArrayList<ReportItem>();
        List<ReportItem> cfb = new ArrayList<ReportItem>();
        // cfb stays parallel to rowFields2, with null for fields not of type 17, so a cell's index
        // looks up its field directly.
        for (int c = 0; c < rowFields2.size(); c++) {
            if (rowFields2.get(c).itemType == 17) {
                cfa.add(rowFields2.get(c));
                cfb.add(rowFields2.get(c));
            } else {
                cfb.add(null);
            }
        }

        // Nothing changes when no row field has type 17.
        if (cfa.size() > 0) {
            HashMap<String, List<FilterItem2>> ors = new HashMap<String, List<FilterItem2>>();
            int n = cells.get(0).size();
            int f = cells.size();
            // Walks from the last column to the first, so removing column c never shifts a column
            // still to be visited.
            for (int c = n - 1; c >= cellCount; c--) {
                String value = "";
                for (int b = 0; b < f; b++) {
                    Cell2 ra = cells.get(b).get(c);
                    if (ra.kind == 2) {
                        ReportItem rf = cfb.get(ra.index);
                        if (rf != null) {
                            // The grouped text is written back into the cell, so kept columns also
                            // show the grouped value.
                            String cv = rf.applyGrouping(ra.text);
                            ra.text = cv;
                            // The key joins the texts of all kind 2 cells with ";". Example:
                            // grouped values "2020" and "East" give "2020;East;".
                            value += cv + ";";
                        } else {
                            value += ra.text + ";";
                        }
                    }
                }
                // The first column seen, the rightmost, keeps its group and takes in the filters
                // of later duplicates to its left. ors holds the rowGroups list itself, so the
                // additions land in rowGroups. Each duplicate loses its cell in every band and its
                // rowGroups entry.
                if (!ors.containsKey(value)) {
                    ors.put(value, this.rowGroups.get(c - cellCount));
                } else {
                    List<FilterItem2> fir = this.rowGroups.get(c - cellCount);
                    for (int z = 0; z < fir.size(); z++) {
                        ors.get(value).add(fir.get(z));
                    }
                    this.rowGroups.remove(c - cellCount);
                    for (int z = 0; z < f; z++) {
                        cells.get(z).remove(c);
                    }
                }
            }
        }
    }

    private void buildDataArray() {
        log.debug(">> start building data array");

        if (this.cells != null && this.cells.size() > 0) {

            colIndex = this.cells.get(0).size();

            // Arrange title columns in a nest.
            if (this.rowFields2.size() > 0 && this.layoutMode == 0 && this.trailingRowCount > 0) {
                int bw = bandCount - trailingRowCount - 1;

                // For each column, later columns with the same text in the band above bw and the
                // same measure index in band bw are pulled next to it in their current order. dm
                // counts those already pulled, so each lands right after the previous one.
                for (int c = cellCount; c < colIndex; c++) {
                    int dm = 0;
                    for (int b = c + 1; b < colIndex; b++) {
                        String lf = null, fj1 = null;
                        int fkm = -1, fjm = -1;
                        if (bw > 0) {
                            lf = this.cells.get(bw - 1).get(c).text;
                            fkm = this.cells.get(bw).get(c).index;
                            if (b < colIndex) {
                                fj1 = this.cells.get(bw - 1).get(b).text;
                                fjm = this.cells.get(bw).get(b).index;
                            }
                        } else {
                            fkm = this.cells.get(bw).get(c).index;
                            if (b < colIndex) {
                                fjm = this.cells.get(bw).get(b).index;
                            }
                        }
                        // Move the column next to the current one if group title and index match.
                        if (Objects.equals(fj1, lf) && b < colIndex && fjm == fkm) {
                            int di = b;
                            dm++;
                            int dc = c + dm;
                            for (int d = 0; d < this.cells.size(); d++) {
                                Cell2 fi = this.cells.get(d).get(di);
                                this.cells.get(d).remove(di);
                                this.cells.get(d).add(dc, fi);
                            }
                            // The group moves the same way so it stays aligned with the cells.
                            List<FilterItem2> valueIndices = this.rowGroups.get(di - cellCount);
                            this.rowGroups.remove(di - cellCount);
                            this.rowGroups.add(dc - cellCount, valueIndices);
                        }
                    }
                }
            }

            // Merging runs after nesting, and the width is read again because merging can remove
            // columns.
            mergeDuplicateRows();
            colIndex = this.cells.get(0).size();
            columnCount = colIndex - cellCount;
        }

        List<SortKey> sks = null;
        if (this.colFields.size() > 0 && context != null) {
            sks = new ArrayList<SortKey>();

            // Measure keys come first and only without row fields. Their column follows the column
            // fields: the second measure with 3 column fields sorts on column 4. They are always
            // aggregate and not ascending.
            if (rowFields2.size() == 0) {
                for (int b = 0; b < measures.size(); b++) {
                    if (measures.get(b).sortOrder != null && measures.get(b).sortOrder.length() > 0) {
                        SortKey sk = new SortKey();
                        sk.columnIndexes.add(Integer.valueOf(this.colFields.size() + b));
                        sk.direction = measures.get(b).sortOrder;
                        sk.ascending = false;
                        sk.aggregate = true;
                        sks.add(sk);
                    }
                }
            }

            for (int c = 0; c < this.colFields.size(); c++) {
                SortKey sk = new SortKey();
                sk.columnIndexes.add(Integer.valueOf(c));
                sk.direction = this.colFields.get(c).sortOrder;
                // A column field without a sort order sorts "asc".
                if (sk.direction == null || sk.direction.equals("")) {
                    sk.direction = "asc";
                }
                sk.ascending = !this.colFields.get(c).numeric;
                sk.aggregate = false;
                sks.add(sk);
            }
        }
        // sortKeys is null when there are no column fields or no context.
        sortKeys = sks;

        // write data into table
        buildData(new HashMap<String, Boolean>());
    }

    /*
    Creates a key to identify table rows
     */
    private String buildRowKey(List<ReportItem> columns, List<CellValue2> cellValues) {
        // Each value adds its displayText when its column has viewMode 2, else its text; null
        // becomes "". With an info uid, "_" and the info key follow. Every part ends with ";": "A"
        // and "B" give "A;B;". columns must be at least as long as cellValues.
        String rowKey = "";
        for (int i = 0; i < cellValues.size(); i++) {
            ReportItem ri = columns.get(i);
            CellValue2 cv = cellValues.get(i);
            String fw;
            if (ri != null && ri.viewMode == 2) {
                fw = cv.displayText;
            } else {
                fw = cv.text;
            }
            if (fw == null) fw = "";
            if (cv.info != null && cv.info.uid != null) {
                fw += "_" + cv.info.key;
            }
            rowKey += fw + ";";
        }
        return rowKey;
    }

    /**
     * Builds the nest grouping key. Resolved cells overwrite text and displayText in filterSource,
     * and value too for type 11 with a cmapUid; unresolved cells add their own text.
     */
    private HeaderKey buildHeaderKey(List<CellValue2> filterSource, List<ReportItem> columns) {
        HeaderKey hk = new HeaderKey();
        for (int c = 0; c < filterSource.size(); c++) {
            ReportItem ri = columns.get(c);
            if ((ri.itemType == 22 || ri.itemType == 71) &&
                    (ri.customType == 112 || ri.customType == 114)) {
                CellValue2 cv = ri.resolveCell(filterSource.get(c), true);
                if (cv != null) {
                    hk.title += cv.text + ";";
                    filterSource.get(c).text = cv.text;
                    filterSource.get(c).displayText = cv.displayText;
                } else {
                    hk.title += filterSource.get(c).text + ";";
                }
            } else if (ri.itemType == 11 &&
                    (ri.cmapUid != null && !"".equals(ri.cmapUid))) {
                CellValue2 cv = ri.resolveCell(filterSource.get(c), true);
                if (cv != null) {
                    hk.title += cv.text + ";";
                    filterSource.get(c).text = cv.text;
                    filterSource.get(c).displayText = cv.displayText;
                    filterSource.get(c).value = cv.value;
                } else {
                    hk.title += filterSource.get(c).text + ";";
                }
            } else {
                hk.title += filterSource.get(c).text + ";";
            }
            hk.cells.add(filterSource.get(c));
        }
        return hk;
    }
}
