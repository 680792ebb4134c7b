package com.velradex.pivot;

import com.velradex.util.NumberParser;
import com.velradex.util.NumericValue;

import edu.emory.mathcs.backport.java.util.Collections;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a pivot grid into cells. Header bands come first, followed by data rows filled from the
 * context's index lists.
 */
public class PivotTable {

    /**
     * Passed to NumericValue.parse when cell texts are summed.
     */
    private boolean caseSensitive = false;

    private int groupDepth = 0;

    public String caption = null;
    public String label = null;

    public boolean autoFill = true;

    private int depth = 0;

    /**
     * Both stay NaN until an extra field yields a number.
     */
    public double maxValue = Double.NaN;
    public double minValue = Double.NaN;

    // layout configuration
    // ---------------------------------------------------------------------

    private int colCount;

    public static final int AXIS_COLUMNS = 1;

    /**
     * Pivot layout mode
     */
    private int layoutMode = 0;

    private int trailingRowCount = 0;

    /**
     * Column configuration
     */
    private List<FormulaNode> rowFields;
    private List<FormulaNode> colColumns;
    private List<FormulaNode> extraFields;

    private PivotContext context;

    /**
     * Output data
     */
    public List<List<Cell2>> cells;

    /**
     * Column/Row groups
     */
    public List<FormulaNode> rowFields2;
    public List<FormulaNode> colFields;

    /**
     * Selects fields
     */
    public List<FormulaNode> measures;

    /**
     * Grid size
     */
    private int cellCount;
    private int bandCount;
    public int columnCount = 0;
    public int gridDepth = 0;

    private List<List<Row2>> rowGroups;

    private List<SortKey> sortKeys;

    private Date lastUpdated = null;

    /**
     * Alias' associated style
     */
    private HashMap<String, CellStyle> aliasMap;

    public String cellStyleName = null;

    // data setup and calculations
    // ------------------------------------------------------------

    private void buildData(HashMap<String, Boolean> groupFilter) {

        // Fills cells from the index lists and then sorts the data rows below the header bands.
        // groupFilter is changed in place: every row key or measure uid filled here is added, so a
        // key already present is not filled again, here or in any later call that passes the same
        // map.
        log.debug(">> building data 1");

        int width = cellCount + columnCount;
        List filtersIndex = null;
        List filters = null;
        List filtersRef = null;
        int maxCell = 0;
        int cellBandIndex = 0;
        HashMap mergeMap = null;
        List allIndexes;

        DecimalFormat format = new DecimalFormat("###.#######");

        // custom groups configuration
        //
        if (layoutMode == 0 && rowFields2.size() > 0) {
            // maxCell becomes the header row that fillCells reads the existing cell from in layout
            // 0. For example, bandCount 3 with one trailing row gives row 1.
            maxCell = bandCount - trailingRowCount - 1;
        }
        else if (layoutMode == 1 && colFields.size() > 0) {
            // In layout 1 this is the column that holds the measure name. For example, cellCount 4
            // with one trailing row puts it at column 2. Columns before it are key fields, and
            // columns after it are offset by one.
            cellBandIndex = cellCount - trailingRowCount - 1;
        }

        // measures-only case
        //
        if (layoutMode == 1 && colFields.size() == 0
                && rowFields2.size() == 0) {
            // With no groups in layout 1, there is one pass per measure.
            gridDepth = measures.size();
        }
        else if (layoutMode == 0
                && colFields.size() == 0) {
            // Layout 0 without column fields needs only one pass.
            gridDepth = 1;
        }

        if (groupDepth != 1 && autoFill) {
            // series/row iterator
            //
            for (int x = 0; x < gridDepth; x++) {

                // consider filtering conditions
                if (matchesConditions(x) == false) {
                    continue;
                }

                int tmpRow = 0;

                if (colFields.size() > 0) {
                    filters = buildCombinations(x, rowFields);
                    for (int fix = 0; fix < filters.size(); fix++) {
                        boolean skipLoop = false;
                        String key = buildRowKey(colFields,
                                (List<Cell3>) filters.get(fix));
                        // Keys already filled are skipped, so the same combination never adds a
                        // second row.
                        if (groupFilter.containsKey(key)) {
                            skipLoop = true;
                        }
                        if (key.equals("")) {
                            // make sure filters are not added to the result
                            skipLoop = true;
                        }
                        if (skipLoop == true) {
                            continue;
                        }

                        // Row indices are filtered with the raw filter cells. Only afterwards are
                        // those cells replaced by their resolved form for display.
                        filtersIndex = this.filterRowIndices(cells,
                                (List<Cell3>) filters.get(fix), rowFields, null,
                                null, null, false);

                        mergeMap = collectKeyMap((List<Cell3>) filters.get(fix),
                                rowFields);

                        for (int fx = 0; fx < colFields.size(); fx++) {
                            Cell3 res = colFields.get(fx).resolveCell(
                                    ((List<Cell3>) filters.get(fix)).get(fx),
                                    true);
                            // The resolved cell replaces the entry inside filters itself, so
                            // fillCells sees the resolved values.
                            if (res != null) {
                                ((List<Cell3>) filters.get(fix)).set(fx, res);
                            }
                        }

                        // add cell row based on filter
                        fillCells(filtersIndex, tmpRow, width,
                                (List<Cell3>) filters.get(fix), cellBandIndex, maxCell,
                                format, mergeMap);

                        // The key is recorded only after the row has been filled.
                        groupFilter.put(key, true);
                    }
                }
                else {
                    // A measure uid already in groupFilter is not filled again.
                    if (measures.size() > x
                            && !groupFilter.containsKey(measures.get(x).uid)) {

                        // Every index list position from 0 to size - 1 takes part.
                        allIndexes = new ArrayList<Integer>();
                        for (int g = 0; g < context.getIndexLists().size(); g++) {
                            allIndexes.add(g);
                        }

                        fillCells(allIndexes, tmpRow, width,
                                (filters != null) ? (List<Cell3>) filters.get(0) : null,
                                cellBandIndex, maxCell, format, null);
                        groupFilter.put(measures.get(x).uid, true);

                        // no need to generate extra rows
                        if (layoutMode == 1 && colFields.size() == 0) {
                            break;
                        }

                        if (x > 0) {
                            tmpRow++;
                            if (layoutMode == 0) {
                            }
                        }
                    }
                }
            }
        }
        else {

            // iterate all indexes
            //

            allIndexes = context.getIndexLists();

            for (int x = 0; x < gridDepth; x++) {

                // consider filtering conditions
                if (matchesConditions(x) == false) {
                    continue;
                }

                List indexes = null;
                // A pass beyond the number of index lists gets no indexes and adds nothing.
                if (allIndexes.size() > x) {
                    indexes = (List) allIndexes.get(x);
                }
                if (indexes != null) {

                    filters = buildCombinations(x, rowFields);
                    if (filters != null && filters.size() > 0) {

                        // NOTE: filters have to set to the whole NODE row
                        for (int fx = 0; fx < colFields.size(); fx++) {
                            // A field is resolved only when this index list has an entry at that
                            // position.
                            if (indexes.size() > fx) {
                                Cell3 res = colFields.get(fx).resolveCell(
                                        ((List<Cell3>) filters.get(0)).get(fx),
                                        true);
                                if (res != null) {
                                    ((List<Cell3>) filters.get(0)).set(fx, res);
                                }
                            }
                        }

                        // Only index x is passed, so each row draws from its own index list.
                        List rowIndexes = new ArrayList<Integer>();
                        rowIndexes.add(x);

                        fillCells(rowIndexes, 0, width, (List<Cell3>) filters.get(0),
                                cellBandIndex, maxCell, format, mergeMap);
                    }
                }
            }
        }

        List removedRows = null;
        // Only when there are more rows than header bands are the first bandCount rows lifted out,
        // so they stay on top while the rest is sorted. Removing from the highest index down and
        // inserting at 0 keeps their order. With bandCount 2 and 10 rows, rows 0 and 1 are set
        // aside and the other 8 are sorted.
        if (cells != null && cells.size() > bandCount) {
            removedRows = new ArrayList();
            for (int fx = bandCount - 1; fx >= 0; fx--) {
                // remove any row that needs to be at the top
                removedRows.add(0, cells.get(fx));
                cells.remove(fx);
            }
        }

        if (removedRows != null && sortKeys != null && sortKeys.size() > 0) {
            RowComparator comparator = new RowComparator();
            comparator.sortKeys = this.sortKeys;
            Collections.sort(cells, comparator);
        }

        // The header rows go back at positions 0 to bandCount - 1, ahead of the sorted data.
        if (removedRows != null) {
            for (int fx = 0; fx < removedRows.size(); fx++) {
                ((List) cells).add(fx, removedRows.get(fx));
            }
        }

        // The elapsed time is measured from the previous build, and the timestamp is reset before
        // rebuild().
        logElapsed(lastUpdated, "  - ellapsed time (" + gridDepth + ")");
        lastUpdated = new Date();

        rebuild();

    }

    /**
     * Performs data grid cell filling based on the layout cell range
     * indexes on the grid
     */
    private void fillCells(List<Integer> indexes, int globalDepth, int width,
                           List<Cell3> splitColumns, int cellBandIndex, int bandRow,
                           DecimalFormat format, HashMap<Integer, Integer> mergeMap) {

        // Adds one row per pass into cells, or one per measure in layout 1 with measures. The
        // first cellCount columns hold keys, and the rest hold values computed from the indexes.
        List newRow = null;
        Cell2 existingCell = null;
        String colValue = null;
        int measureTypeRepeat = 0;

        // An empty index list adds no row at all.
        if (indexes.size() > 0) {
            measureTypeRepeat = 1;
        }
        else {
            return;
        }
        if (layoutMode == 1 && measures.size() > 0) {
            measureTypeRepeat = measures.size();
        }

        List listIndexes = context.getIndexLists();

        // check is not reset per column or per row. The value set by the last grouped column is
        // used by every value cell that follows it in this call.
        boolean check = false;

        for (int x = globalDepth; x < globalDepth + measureTypeRepeat; x++) {

            newRow = new ArrayList<Cell2>();
            boolean addRow = true;

            int count = 0;

            for (int c = 0; c < width; c++) {
                // The merge map is copied per column. Narrowing it for one value column therefore
                // never reaches the next column or the caller's map.
                HashMap<Integer, Integer> mergeMapTmp = new HashMap<Integer, Integer>();
                boolean mergeMapTmpDone = false;
                if (mergeMap != null) {
                    mergeMapTmpDone = true;
                    Iterator mergeKeys = mergeMap.keySet().iterator();
                    while (mergeKeys.hasNext()) {
                        int k = (Integer) mergeKeys.next();
                        mergeMapTmp.put(k, mergeMap.get(k));
                    }
                }

                // find hierarchy based item
                int index = -1;
                Cell3 tmpColumnItem = null;
                if (splitColumns != null && splitColumns.size() > (c)) {
                    tmpColumnItem = splitColumns.get(c);
                }

                if (c < cellCount && layoutMode == 0) {
                    // grouped column
                    if (colFields.size() > count
                            && colFields.get(count).type == 71
                            && tmpColumnItem != null
                            && tmpColumnItem.info != null) {
                        // A field of type 71 with group info gives its index to the cell. check
                        // becomes true only when the field does not use sum and the group has
                        // items but no children.
                        index = tmpColumnItem.info.index;
                        if (!colFields.get(count).useSum
                                && (tmpColumnItem.info.items != null && tmpColumnItem.info.items
                                .size() > 0)) {
                            if (tmpColumnItem.info.children.size() > 0) {
                                check = false;
                            }
                            else {
                                check = true;
                            }
                        }

                    }

                    Cell2 cell = null;

                    List resultRow = null;

                    if (tmpColumnItem == null) {
                        cell = new Cell2(1, count, count, null, null,
                                null, null, 0, index, null, null, false, 0,
                                depth);
                    }
                    else {
                        cell = new Cell2(1, count, count,
                                tmpColumnItem.text, tmpColumnItem.label,
                                tmpColumnItem.style, tmpColumnItem.format, 0,
                                index, tmpColumnItem.link, tmpColumnItem.kind,
                                tmpColumnItem.hidden, tmpColumnItem.span,
                                depth);

                        resultRow = applyStyle(tmpColumnItem.info, cell,
                                newRow, count);
                    }

                    // A row returned by applyStyle replaces the one being built. It is then not
                    // appended to cells, for the rest of this pass.
                    if (resultRow != null) {
                        addRow = false;
                        newRow = resultRow;
                    }
                    else {
                        // A slot already taken, such as padding, is overwritten with an empty
                        // text.
                        if (newRow.size() > c) {
                            cell.text = "";
                            newRow.set(c, cell);
                        }
                        else {

                            newRow.add(cell);

                            if (colFields.size() > count) {
                                String display = colFields.get(count)
                                        .applyMask(cell.text);
                                if (display != null) {
                                    cell.displayText = display;
                                }
                            }

                            if (colFields.size() > count
                                    && colFields.get(count).type == 90) {
                                cell.selectable = true;
                                cell.selected = true;
                                cell.selectMode = colFields.get(count)
                                        .getSelectMode();

                                // hasMore is set when items follow the sort index or more fields
                                // follow this one.
                                if (colFields.get(count).getSortIndex() + 1 < colFields
                                        .get(count).fieldItems.size()
                                        || colFields.size() > count + 1) {
                                    cell.hasMore = true;
                                }

                                if (colFields.get(count).getSelectMode() == 2) {

                                    // add the remaining items while setting row
                                    // span
                                    for (int mix = colFields.get(count)
                                            .getSortIndex() + 1; mix < colFields
                                            .get(count).fieldItems.size(); mix++) {
                                        newRow.add(new Cell2(1, count,
                                                count, "", "", "", "", 0,
                                                index, null, null, false, 0,
                                                depth));
                                    }

                                }
                            }
                            else if (colFields.size() > count
                                    && colFields.get(count).type == 22
                                    && colFields.get(count).customType == 117) {
                                cell.styleId = 9;
                            }

                        }
                    }

                    count++;

                }
                else if (c < cellCount && layoutMode == 1) {
                    // non-grouped column

                    if (c < cellBandIndex) {

                        if (colFields.get(c).type == 71
                                && tmpColumnItem != null
                                && tmpColumnItem.info != null) {
                            index = tmpColumnItem.info.index;
                        }

                        Cell2 cell = null;

                        if (tmpColumnItem == null) {
                            cell = new Cell2(1, c, c, null, null,
                                    null, null, 0, index, null, null, false, 0,
                                    depth);
                        }
                        else {
                            cell = new Cell2(1, c, c,
                                    tmpColumnItem.text, tmpColumnItem.label,
                                    tmpColumnItem.style, tmpColumnItem.format,
                                    0, index, tmpColumnItem.link,
                                    tmpColumnItem.kind, tmpColumnItem.hidden,
                                    tmpColumnItem.span, depth);
                        }

                        List resultRow = applyStyle((tmpColumnItem != null) ? tmpColumnItem.info
                                        : null, cell, newRow, c);

                        if (resultRow != null) {
                            addRow = false;
                            newRow = resultRow;
                        }
                        else {

                            if (newRow.size() > c) {
                                cell.text = "";
                                newRow.set(c, cell);
                            }
                            else {

                                newRow.add(cell);

                                if (colFields.size() > count) {
                                    String display = colFields.get(count)
                                            .applyMask(cell.text);
                                    if (display != null) {
                                        cell.displayText = display;
                                    }
                                }
                            }

                        }

                        count++;

                    }
                    else if (c == cellBandIndex) {

                        Cell2 rowNumberCell = null;

                        // The row counter doubles as the measure index. So globalDepth +
                        // measureTypeRepeat must not exceed measures.size(), or measures.get
                        // throws.
                        int measureCount = x;

                        if (measures.size() > 0) {

                            if (measures.get(measureCount).type == 31) {
                                rowNumberCell = new Cell2(5,
                                        measures.get(measureCount).extraCount,
                                        measureCount, measures
                                        .get(measureCount)
                                        .getDisplayName(), null, null, null,
                                        1, index, null, null,
                                        false, 0, depth);
                            }
                            else if (measures.get(measureCount).type == 61) {
                                rowNumberCell = new Cell2(3,
                                        measures.get(measureCount).extraCount,
                                        measureCount, measures
                                        .get(measureCount)
                                        .getDisplayName(), null, null, null,
                                        1, index, null, null,
                                        false, 0, depth);
                            }
                            else {
                                rowNumberCell = new Cell2(3,
                                        measures.get(measureCount).extraCount,
                                        measureCount, measures
                                        .get(measureCount)
                                        .getDisplayName(), null, null, null,
                                        1, index, null, null,
                                        false, 0, depth);
                            }

                        }
                        else {
                            // With no measures, a placeholder cell stands in the measure column.
                            rowNumberCell = new Cell2(0, 0,
                                    measureCount, "-", null, null, null,
                                    0, 0, null, null, false, 0, depth);
                        }

                        // position calc
                        if (newRow.size() > c) {
                            // An existing slot keeps its position, but the measure name is
                            // blanked.
                            rowNumberCell.text = "";
                            newRow.set(c, rowNumberCell);
                        }
                        else {
                            newRow.add(rowNumberCell);
                        }
                    }
                    else {
                        // non-grouped columns/rows

                        if (colFields.get(c - 1).type == 71
                                && ((Cell3) splitColumns.get(c - 1)).info != null) {
                            index = ((Cell3) splitColumns.get(c - 1)).info.index;
                        }

                        Cell2 cell = new Cell2(1, c - 1, c - 1, ((Cell3) splitColumns
                                .get(c - 1)).text, ((Cell3) splitColumns.get(c - 1)).label, ((Cell3) splitColumns
                                .get(c - 1)).style, ((Cell3) splitColumns
                                .get(c - 1)).format, 0, index, ((Cell3) splitColumns
                                .get(c - 1)).link, ((Cell3) splitColumns
                                .get(c - 1)).kind, ((Cell3) splitColumns
                                .get(c - 1)).hidden, ((Cell3) splitColumns
                                .get(c - 1)).span, depth);

                        List resultRow = applyStyle(
                                ((Cell3) splitColumns.get(c - 1)).info, cell,
                                newRow, c);

                        if (resultRow != null) {
                            addRow = false;
                            newRow = resultRow;
                        }
                        else {

                            if (newRow.size() > c) {
                                cell.text = "";
                                newRow.set(c, cell);
                            }
                            else {

                                newRow.add(cell);

                                if (colFields.size() > count) {
                                    String display = colFields.get(count)
                                            .applyMask(cell.text);
                                    if (display != null) {
                                        cell.displayText = display;
                                    }
                                }

                            }

                        }

                        count++;

                    }

                }
                else {

                    // fill values

                    Cell2 existing = null;

                    // In layout 0 the existing cell comes from header row bandRow. In layout 1 it
                    // comes from this row's measure cell. Its measureIndex picks the measure node.
                    if (layoutMode == 0) {
                        if (cells.size() > bandRow
                                && cells.get(bandRow).size() > c) {
                            existing = (Cell2) cells.get(bandRow).get(c);
                        }
                    }
                    else {
                        if (newRow.size() > cellBandIndex) {
                            existing = (Cell2) newRow.get(cellBandIndex);
                        }
                    }

                    // With no row groups, this copy is what formatCell receives.
                    List zindexes = new ArrayList();
                    for (int g = 0; g < indexes.size(); g++) {
                        zindexes.add(indexes.get(g));
                    }

                    // grouped rows/columns
                    if (rowFields2.size() > 0) {
                        List zfilter = new ArrayList();
                        for (int fx = 0; fx < rowFields2.size(); fx++) {

                            zfilter.add(null);

                            // In layout 0 the header row at bandRow is skipped when building the
                            // group filter: filters below it read row fx, the rest read row fx +
                            // 1. With bandRow 1 and three row groups, rows 0, 2 and 3 are read.
                            if (layoutMode == 0) {
                                if (fx < bandRow) {
                                    zfilter.set(fx, new Cell3(null,
                                            (Cell2) ((List) cells.get(fx)).get(c)));
                                }
                                else {
                                    zfilter.set(fx, new Cell3(null,
                                            (Cell2) ((List) cells.get(fx + 1))
                                                    .get(c)));
                                }
                            }
                            else {
                                zfilter.set(fx, new Cell3(null,
                                        (Cell2) ((List) cells.get(fx)).get(c)));
                            }
                        }

                        // Value columns start at cellCount, so the row group index is c -
                        // cellCount. Key columns give a negative index and are excluded.
                        if (rowGroups.size() > c - cellCount
                                && (c - cellCount) > -1) {
                            List rows = (List) rowGroups.get(c - cellCount);

                            List Is = new ArrayList();
                            Map indexMap = null;
                            // With several Row2 entries, their members are joined into one list
                            // and cached on the first entry. Positions here count from 1: members
                            // [a, b] and [c] map to a→1, b→2, c→3. The cache is built only while
                            // allMembers is null, so later calls reuse it.
                            if (rows.size() > 1) {
                                indexMap = ((Row2) rows.get(0)).indexMap;
                                Is = ((Row2) rows.get(0)).allMembers;
                                if (Is == null) {
                                    // prepare constructing ...
                                    Is = new ArrayList();
                                    indexMap = new HashMap<String, Integer>();

                                    int nix = 0;
                                    for (int fx = 0; fx < rows.size(); fx++) {
                                        for (int gx = 0; gx < ((Row2) rows
                                                .get(fx)).members.size(); gx++) {
                                            Is.add(((Row2) rows.get(fx)).members
                                                    .get(gx));
                                            nix++;
                                            indexMap.put(
                                                    ((Row2) rows.get(fx)).members
                                                    .get(gx), nix);
                                        }
                                    }

                                    ((Row2) rows.get(0)).allMembers = Is;
                                    ((Row2) rows.get(0)).indexMap = indexMap;
                                }

                            }
                            else {
                                // With a single Row2, positions count from 0 instead: [a, b] maps
                                // to a→0, b→1. The map is cached on the entry the first time.
                                Is = ((Row2) rows.get(0)).members;
                                indexMap = ((Row2) rows.get(0)).indexMap;

                                if (indexMap == null) {
                                    indexMap = new HashMap<String, Integer>();
                                    for (int r = 0; r < Is.size(); r++) {
                                        indexMap.put(Is.get(r), r);
                                    }
                                    ((Row2) rows.get(0)).indexMap = indexMap;
                                }
                            }

                            zindexes = filterRowIndices(cells, zfilter,
                                    this.colColumns, Is, indexMap, indexes,
                                    true);

                            if (((Row2) rows.get(0)).valueMap != null) {

                                Iterator valueIt = ((Row2) rows.get(0)).valueMap
                                        .keySet().iterator();
                                // When the caller passed a mergeMap, only keys found in both maps
                                // survive, and they keep the mergeMap value. For example, mergeMap
                                // {1:5, 2:6} with valueMap keys {2, 3} gives {2:6}. Without a
                                // mergeMap, the valueMap is taken whole.
                                if (mergeMapTmpDone) {
                                    HashMap<Integer, Integer> valueMapTmp = new HashMap<Integer, Integer>();
                                    while (valueIt.hasNext()) {
                                        int vit = (Integer) valueIt.next();
                                        // check if part of main

                                        if (mergeMapTmp.containsKey(vit)) {
                                            valueMapTmp.put(vit,
                                                    mergeMapTmp.get(vit));
                                        }

                                    }

                                    mergeMapTmp = valueMapTmp;
                                }
                                else {
                                    while (valueIt.hasNext()) {
                                        int vit = (Integer) valueIt.next();
                                        mergeMapTmp.put(vit, ((Row2) rows
                                                .get(0)).valueMap.get(vit));
                                    }
                                }

                                mergeMapTmpDone = true;
                            }
                        }
                        else {
                            zindexes = filterRowIndices(cells, zfilter,
                                    this.colColumns, null, null, indexes, false);
                        }

                    }

                    FormulaNode node = null;

                    // Without an existing cell, or with a measureIndex out of range, node stays
                    // null.
                    if (existing != null && measures.size() > existing.measureIndex) {
                        node = measures.get(existing.measureIndex);
                    }

                    Cell2 cell = formatCell(node, check, existing, zindexes,
                            listIndexes, format, mergeMapTmpDone, mergeMapTmp);

                    // Only the first extra field is used. Its numeric value widens maxValue and
                    // minValue across calls, and the first number seen sets both.
                    if (extraFields != null && extraFields.size() > 0) {

                        Cell2 cellX = formatCell(extraFields.get(0), check,
                                existing, zindexes, listIndexes, format,
                                mergeMapTmpDone, mergeMapTmp);
                        if (cellX != null) {
                            // keep the numeric value of the extra field
                            cell.numericValue = NumberParser.parse(cellX.text);
                            if (!Double.isNaN(cell.numericValue)) {
                                if (Double.isNaN(maxValue)) {
                                    maxValue = cell.numericValue;
                                    minValue = cell.numericValue;
                                }
                                else {
                                    maxValue = Math.max(maxValue,
                                            cell.numericValue);
                                    minValue = Math.min(minValue,
                                            cell.numericValue);
                                }
                            }
                        }
                    }

                    // cell body
                    if (newRow.size() > c) {
                        ((Cell2) newRow.get(c)).count += cell.count;

                        NumericValue existingValue = NumericValue.parse(caseSensitive,
                                ((Cell2) newRow.get(c)).text);
                        NumericValue addValue = NumericValue.parse(
                                caseSensitive, cell.text);

                        if (!NumericValue.isEmpty(existingValue)
                                && !NumericValue.isEmpty(addValue)) {
                            NumericValue valueResult = NumericValue.add(
                                    existingValue, addValue);

                            ((Cell2) newRow.get(c)).text = format
                                    .format(valueResult.doubleValue());
                        }
                        else if (!NumericValue.isEmpty(addValue)) {
                            ((Cell2) newRow.get(c)).text = format
                                    .format(addValue.doubleValue());
                        }

                    }
                    else {
                        newRow.add(cell);

                    }
                }

            }

            // Rows replaced through applyStyle are not appended here.
            if (addRow) {
                cells.add(newRow);
            }

        }
    }

    private static final Logger log = LoggerFactory
            .getLogger(PivotTable.class);

}
