package com.velradex.pivot;

import com.velradex.formula.FormulaEvaluator;
import com.velradex.common.NumberParser;
import com.velradex.common.NumericValue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Builds the pivot grid: cells is indexed by row, then column, and formats holds the shared styles
 * by name.
 */
public class PivotTable {
    private boolean caseSensitive = false;
    public List<List<Cell2>> cells;
    private int colCount;
    public HashMap<String, CellStyle2> formats;
    private List<FormulaNode> colColumns;
    private List<FormulaNode> colHeaders;
    public int gridDepth = 0;
    public int firstRow;
    private int colIndex;
    public int firstDataRow;
    public String label = null;

    /**
     * Resolves a node to indexes in o.lookupValues. Names are tried verbatim before the copy with
     * spaces removed.
     */
    public static List<Integer> findLookupValues(PivotContext o, FormulaNode node)
    {
        List<Integer> result = new ArrayList<Integer>();

        String text = null;
        String id = "";
        String fieldName = null;
        String fieldId = null;
        if (node.type == 31)
        {
            if (node.cellOption != null)
            {
                // Only mode 1 takes the names from the first field; mode 2 returns an empty list
                // without trying the fallbacks below.
                if (node.cellOption.mode == 1)
                {
                    if (node.cellOption.fields.size() > 0)
                    {
                        text = node.cellOption.fields.get(0).getName();
                        id = node.cellOption.fields.get(0).uid;
                        fieldName = node.cellOption.fields.get(0).fieldName;
                        fieldId = node.cellOption.fields.get(0).fieldId;
                    }
                }
                else if (node.cellOption.mode == 2)
                    return result;
            }
        }
        else if (node.type == 109)
        {
            // Only this key is read here; when it is absent, the chain below can still match the
            // node's name as given.
            if (o.lookupValues.containsKey("__tabdimension"))
            {
                result.add(o.lookupValues.get("__tabdimension"));
                return result;
            }
        }
        else if (node.type == 61 && node.measureItems != null)
        {
            for (int i = 0; i < node.measureItems.size(); i++)  
            {
                if (node.measureItems.get(i).enabled)
                {
                    String field = node.measureItems.get(i).field;
                    String alias = node.measureItems.get(i).alias;

                    if (field != null)
                        field = field.replaceAll(" ", "");
                    // alias must not be null. Per enabled item the alias wins over the node name,
                    // which wins over the space-stripped field, so each item adds at most one
                    // index.
                    if (!alias.equals("") && o.lookupValues.containsKey(alias))
                        result.add(o.lookupValues.get(alias));
                    else if (o.lookupValues.containsKey(node.getName()))
                        result.add(o.lookupValues.get(node.getName()));
                    else if (o.lookupValues.containsKey(field))
                        result.add(o.lookupValues.get(field));
                }
            }
            return result;
        }
        else if (node.type == 62 && node.measureItems != null)
        {
            String field = node.getName();
            String alias = node.uid;

            if (field != null)
                field = field.replaceAll(" ", "");
            // uid must not be null here. A match on the node itself is appended to
            // selectedIndexes, which is not cleared between calls, and clears hasMeasureItems.
            if (!alias.equals("") && o.lookupValues.containsKey(alias))
            {
                node.selectedIndexes.add(o.lookupValues.get(alias));
                node.hasMeasureItems = false;
            }
            else if (o.lookupValues.containsKey(field))
            {
                node.selectedIndexes.add(o.lookupValues.get(field));
                node.hasMeasureItems = false;
            }

            for (int i = 0; i < node.measureItems.size(); i++)  
            {
                if (node.measureItems.get(i).enabled)
                {
                    field = node.measureItems.get(i).field;
                    alias = node.measureItems.get(i).alias;

                    // Each enabled item's values are rebuilt on every call, unlike selectedIndexes
                    // above.
                    node.measureItems.get(i).values = new ArrayList<Integer>();
                    if (field != null)
                        field = field.replaceAll(" ", "");
                    if (!alias.equals("") && o.lookupValues.containsKey(alias))
                        node.measureItems.get(i).values.add(o.lookupValues.get(alias));
                    else if (o.lookupValues.containsKey(node.getName()))
                        node.measureItems.get(i).values.add(o.lookupValues.get(node.getName()));
                    else if (o.lookupValues.containsKey(field))
                        node.measureItems.get(i).values.add(o.lookupValues.get(field));
                }
            }
            // This branch fills selectedIndexes and each enabled item's values in place; the list
            // it returns is always empty.
            return result;
        }
        else if ((node.type == 22 
                || node.type ==  71)
                && node.fieldItems != null)
        {
            List<Integer> list = new ArrayList<Integer>();

            text = node.getName();
            id = node.uid;

            if (text != null)
                text = text.replaceAll(" ", "");
            if (id != null && !id.equals("") && o.lookupValues.containsKey(id))
                list.add(o.lookupValues.get(id));
            else if (o.lookupValues.containsKey(node.getName()))
                list.add(o.lookupValues.get(node.getName()));
            else if (o.lookupValues.containsKey(text))
                list.add(o.lookupValues.get(text));

            for (int i = 0; i < node.fieldItems.size(); i++)
                node.fieldItems.get(i).selectedIndexes = findLookupValues(o, node.fieldItems.get(i));
            if (list.size() > 0)
                result = list;
            else if (node.customType == 115)
            {
                // Two entries in fixed order, _lat then _lng; either is skipped when absent, so
                // the list holds 0, 1 or 2 indexes.
                String field = node.uid + "_lat";
                if (o.lookupValues.containsKey(field))
                    result.add(o.lookupValues.get(field));
                field = node.uid + "_lng";
                if (o.lookupValues.containsKey(field))
                    result.add(o.lookupValues.get(field));
            }
            else if (node.fieldItems.size() > 0)
            {
                if (node.customType == 113
                        || node.customType == 114
                        || node.customType == 112)
                {
                    // result is the same list object as the first item's selectedIndexes, so
                    // anything the lookup chain below appends also lands in that item's list.
                    result = node.fieldItems.get(0).selectedIndexes;
                    if (result.size() > 0)
                        return result;

                    text = node.getName();
                    id = node.uid;
                    fieldName = node.fieldName;
                    fieldId = node.fieldId;
                }
            }
        }
        else
        {
            text = node.getName();
            id = node.uid;
            fieldName = node.fieldName;
            fieldId = node.fieldId;
        }

        // Fallback chain: uid, then fieldName, then the name as given, then the name with spaces
        // removed, then fieldId. The first key present adds one index. For type 17 with no earlier
        // branch taken, only the first index found for the first expression field is used.
        if (text != null)
            text = text.replaceAll(" ", "");
        if (id != null && !id.equals("") && o.lookupValues.containsKey(id))
            result.add(o.lookupValues.get(id));
        else if (fieldName != null && o.lookupValues.containsKey(fieldName))
            result.add(o.lookupValues.get(fieldName));
        else if (o.lookupValues.containsKey(node.getName()))
            result.add(o.lookupValues.get(node.getName()));
        else if (o.lookupValues.containsKey(text))
            result.add(o.lookupValues.get(text));
        else if (fieldId != null && !fieldId.equals(""))
        {
            if (o.lookupValues.containsKey(fieldId))
                result.add(o.lookupValues.get(fieldId));
        }
        else if (node.type ==  17 && node.expressionFields.size() > 0)
        {
            List<Integer> list = findLookupValues(o, node.expressionFields.get(0));
            if (list.size() > 0)
                result.add(list.get(0));
        }

        return result;
    }

    private NumericValue applyAggregate(PivotSpec spec, int matchRow, int matchIdx, int autoAlt, NumericValue rawValue0, NumericValue rawValue)
    {
        // Merges rawValue into the stored rawValue0 at (matchRow, matchIdx). If only one side is
        // empty, the other is kept; when both are empty the combining branch runs.
        NumericValue value = rawValue;

        if (spec.aggregate.equals("MAX"))
        {
            if (!NumericValue.isEmpty(value) && NumericValue.isEmpty(rawValue0))
                spec.setValue(matchRow, matchIdx, value);
            else if (NumericValue.isEmpty(value) && !NumericValue.isEmpty(rawValue0))
                spec.setValue(matchRow, matchIdx, rawValue0);
            else
            {
                value = NumericValue.max(rawValue0, value);
                spec.setValue(matchRow, matchIdx, value);
            }
        }
        else if (spec.aggregate.equals("MIN"))
        {
            if (!NumericValue.isEmpty(value) && NumericValue.isEmpty(rawValue0))
                spec.setValue(matchRow, matchIdx, value);
            else if (NumericValue.isEmpty(value) && !NumericValue.isEmpty(rawValue0))
                spec.setValue(matchRow, matchIdx, rawValue0);
            else
            {
                value = NumericValue.min(rawValue0, value);
                spec.setValue(matchRow, matchIdx, value);
            }
        }
        else if (spec.aggregate.equals("AVG") || spec.aggregate.equals("AVERAGE"))
        {
            if (!NumericValue.isEmpty(value) && NumericValue.isEmpty(rawValue0))
                spec.setValue(matchRow, matchIdx, value);
            else if (NumericValue.isEmpty(value) && !NumericValue.isEmpty(rawValue0))
                spec.setValue(matchRow, matchIdx, rawValue0);
            else
            {
                // AVG stores the running sum; computeCell divides it by spec.counts.
                value = NumericValue.add(rawValue0, value);
                spec.setValue(matchRow, matchIdx, value);
            }
        }
        else if (spec.aggregate.equals("STDEV") || spec.aggregate.equals("STDEVP"))
        {
            // STDEV and PERCENTILE keep the running sum and also every value in valueLists. A
            // first non-empty value starts a fresh list, replacing any earlier one; an empty value
            // on top of a stored one changes nothing.
            if (!NumericValue.isEmpty(value) && NumericValue.isEmpty(rawValue0))
            {
                spec.setValue(matchRow, matchIdx, value);
                spec.valueLists.get(matchRow).set(matchIdx, new ArrayList<NumericValue>());
                spec.valueLists.get(matchRow).get(matchIdx).add(value);
            }
            else if (NumericValue.isEmpty(value) && !NumericValue.isEmpty(rawValue0))
            {
            }
            else
            {
                spec.setValue(matchRow, matchIdx, NumericValue.add(rawValue0, value));
                spec.valueLists.get(matchRow).get(matchIdx).add(value);
            }
        }
        else if (spec.aggregate.equals("PERCENTILE") || spec.aggregate.equals("PERCENTILE_EXE"))
        {
            if (!NumericValue.isEmpty(value) && NumericValue.isEmpty(rawValue0))
            {
                spec.setValue(matchRow, matchIdx, value);
                spec.valueLists.get(matchRow).set(matchIdx, new ArrayList<NumericValue>());
                spec.valueLists.get(matchRow).get(matchIdx).add(value);
            }
            else if (NumericValue.isEmpty(value) && !NumericValue.isEmpty(rawValue0))
            {
            }
            else
            {
                spec.setValue(matchRow, matchIdx, NumericValue.add(rawValue0, value));
                spec.valueLists.get(matchRow).get(matchIdx).add(value);
            }
        }
        else if (spec.aggregate.equals("CUSTOM"))
        {
        }
        else
        {
            if (!NumericValue.isEmpty(value) && NumericValue.isEmpty(rawValue0))
                spec.setValue(matchRow, matchIdx, value);
            else if (NumericValue.isEmpty(value) && !NumericValue.isEmpty(rawValue0))
                    spec.setValue(matchRow, matchIdx, rawValue0);
            else
            {
                NumericValue combined = NumericValue.add(rawValue0, value);
                // autoAlt 2 keeps the smaller value and 3 the larger; any other value keeps the
                // sum.
                switch (autoAlt)
                {
                   case 2:
                       combined = NumericValue.min(rawValue0, value);
                       break;
                   case 3:
                       combined = NumericValue.max(rawValue0, value);
                       break;
                }
                spec.setValue(matchRow, matchIdx, combined);
                value = combined;
            }
        }
        // The result can differ from what is stored: in the MAX, MIN, AVG and default branches an
        // empty rawValue over a non-empty rawValue0 stores rawValue0 but returns the empty value.
        // CUSTOM stores nothing and returns rawValue.
        return value;
    }

    private NumericValue computeCell(PivotSpec spec, FormulaNode f, int rowIndex, int colIndex)
    {
        NumericValue value2 = NumericValue.ZERO;
        int count  = spec.counts.get(rowIndex).get(colIndex);
        // A formula takes precedence over the aggregate; the stored value is not read.
        if (f != null)
        {
            PivotSpec.CellConfig option = spec.configs.get(rowIndex).get(colIndex);
            FormulaEvaluator formulaEvaluator = new FormulaEvaluator(caseSensitive, f.expressionText,
                    f, option.formulaText);
            value2 = formulaEvaluator.evaluate();
        }
        else if (spec.aggregate.equals("AVG") || spec.aggregate.equals("AVERAGE"))
        {
            // Example: stored sum 12 with count 3 gives 4. A count of 0 or less gives zero instead
            // of dividing.
            if (count <= 0)
                value2 = NumericValue.ZERO;
            else
                value2 = NumericValue.divide(spec.configs.get(rowIndex).get(colIndex).value, new NumericValue(caseSensitive, count));

        }
        else if (spec.aggregate.equals("STDEV") || spec.aggregate.equals("STDEVP"))
        {
            // Divisors come from spec.counts, not from the list length. Example: values 2, 4, 6
            // give mean 4 and squared deviations 4 + 0 + 4 = 8, so STDEVP is sqrt(8 / 3) ≈ 1.63
            // and STDEV is sqrt(8 / 2) = 2. STDEV needs a count above 1, otherwise it gives zero.
            NumericValue avg = NumericValue.divide(spec.configs.get(rowIndex).get(colIndex).value, new NumericValue(caseSensitive, count));
            NumericValue sum2 = NumericValue.zero(caseSensitive);

            for (int i = 0; i < spec.valueLists.get(rowIndex).get(colIndex).size(); i++)
                sum2 = NumericValue.add(sum2, NumericValue
                        .pow(NumericValue.subtract(spec.valueLists.get(rowIndex).get(colIndex).get(i), avg),
                                new NumericValue(caseSensitive, 2)));
            if (spec.aggregate.equals("STDEVP"))
            {
                if (count > 0)
                    value2 = NumericValue.sqrt(NumericValue.divide(sum2, new NumericValue(caseSensitive, count)));
                else
                    value2 = NumericValue.ZERO;
            }
            else if (count > 1)
                value2 = NumericValue.sqrt(NumericValue.divide(sum2, new NumericValue(caseSensitive, count - 1)));
            else
                value2 = NumericValue.ZERO;
        }
        else if (spec.aggregate.equals("PERCENTILE") || spec.aggregate.equals("PERCENTILE_EXE"))
        {
            // PERCENTILE and PERCENTILE_EXE are computed the same way. k is on the 0 to 100 scale
            // of DescriptiveStatistics, so 50 gives the median; with no values getPercentile
            // returns NaN.
            DescriptiveStatistics data = new DescriptiveStatistics();
            Double k = Double.NaN;
            if (spec.params != null)
                k = NumberParser.parseDouble(spec.params.getParam("k"));

            for (int i = 0; i < spec.valueLists.get(rowIndex).get(colIndex).size(); i++)
                data.addValue(spec.valueLists.get(rowIndex).get(colIndex).get(i).value);
            value2 = new NumericValue(false, data.getPercentile(k));
        }
        else
            value2 = spec.configs.get(rowIndex).get(colIndex).value;
        return value2;
    }

    private void applySubtotals(int row, int colCount, PivotSpec spec, List<Cell2> subtotalCells0, List<Cell2> subtotalCells1, List<Cell2> subtotalTotalCells,
            int groupDepth)
    {
        List<List<Cell2>> cells2 = cells;
        int k;
        CellStyle2 style = null;
        CellStyle2 tstyle = null;
        // Skip-first layout needs at least one column, since it reads source index colCount - 1.
        boolean bSkipFirst = spec.skipFirstRow && colCount > 0;
        int dimensionCount = -1;
        String subtotalStyle = "";
        if (spec.subtotalStyle != null && !spec.subtotalStyle.equals(""))
        {
            subtotalStyle = spec.subtotalStyle;
            style = findFormat(spec.subtotalStyle, true);
        }

        // findFormat falls back to "normal", so formats must hold the named style, "subtotal" or
        // "normal"; a null style fails at style.baseName below.
        if (style == null)
            style = findFormat("subtotal", true);

        if (spec.grandTotalStyle != null && !spec.grandTotalStyle.equals(""))
            tstyle = findFormat(spec.grandTotalStyle, true);
        if (tstyle == null)
            tstyle = findFormat("subtotal", true);

        // Values only; styles are set by the loops that follow.
        if (subtotalCells0 != null)
            for (k = 0; k < colCount; k++)
            {
                Cell2 srcCell = subtotalCells0.get(k);
                Cell2 cell = cells2.get(row).get(k);
                cell.value = srcCell.value;
                cell.text = srcCell.text;
                cell.kind = srcCell.kind;
            }

        for (int j = 0; j < spec.subtotalIndexes.size(); j++)
        {
            int col = spec.subtotalIndexes.get(j);
            Cell2 cell = cells2.get(row).get(col);
            // Each cell gets its own copy rather than the shared style object.
            CellStyle2 f = new CellStyle2(style.baseName, subtotalStyle);
            f.copyFrom(style);
            cell.setStyle(f);
            cell.isSubtotal = true;
            cell.kind = 4;
            cell.level = spec.groupId;
            cell.state = 1;
        }

        if (bSkipFirst == false)
        {
            // Mode 1 prefers subtotalCells1, other modes subtotalCells0. Both fall back to
            // subtotalTotalCells, and every source list needs at least colCount cells.
            if (spec.subtotalMode == 1)
            {
                if (subtotalCells1 != null)
                    for (k = 0; k < colCount; k++)
                    {
                        Cell2 srcCell = subtotalCells1.get(k);
                        Cell2 cell = cells2.get(row).get(k);
                        cell.value = srcCell.value;
                        cell.text = srcCell.text;
                        cell.kind = srcCell.kind;
                        cell.setStyle(srcCell.getStyle());
                    }
                else if (subtotalTotalCells != null)
                    for (k = 0; k < colCount; k++)
                    {
                        Cell2 srcCell = subtotalTotalCells.get(k);
                        Cell2 cell = cells2.get(row).get(k);
                        cell.value = srcCell.value;
                        cell.text = srcCell.text;
                        cell.kind = srcCell.kind;
                        cell.setStyle(srcCell.getStyle());
                    }
            }
            else
            {
                if (subtotalCells0 != null)
                    for (k = 0; k < colCount; k++)
                    {
                        Cell2 srcCell = subtotalCells0.get(k);
                        Cell2 cell = cells2.get(row).get(k);
                        cell.value = srcCell.value;
                        cell.text = srcCell.text;
                        cell.kind = srcCell.kind;
                        cell.setStyle(srcCell.getStyle());
                    }
                else if (subtotalTotalCells != null)
                    for (k = 0; k < colCount; k++)
                    {
                        Cell2 srcCell = subtotalTotalCells.get(k);
                        Cell2 cell = cells2.get(row).get(k);
                        cell.value = srcCell.value;
                        cell.text = srcCell.text;
                        cell.kind = srcCell.kind;
                        cell.setStyle(srcCell.getStyle());
                    }
            }
            // The copies above also replace styles, so the subtotal columns are marked again here;
            // without this loop they would keep the source cells' style.
            for (int j = 0; j < spec.subtotalIndexes.size(); j++)
            {
                int col = spec.subtotalIndexes.get(j);
                Cell2 cell = cells2.get(row).get(col);
                CellStyle2 f = new CellStyle2(style.baseName, subtotalStyle);
                f.copyFrom(style);
                cell.setStyle(f);
                cell.isSubtotal = true;
                cell.kind = 4;
                cell.level = spec.groupId;
                cell.state = 1;
            }
        }
        else
        {
            // The row must hold colCount + 1 cells here. Columns before colCount - 1 copy the
            // source at the same index, column colCount - 1 becomes the subtotal label, and column
            // colCount takes source colCount - 1. With colCount 3, columns 0 and 1 copy sources 0
            // and 1, column 2 is labelled and column 3 gets source 2.
            for (k = 0; k <= colCount; k++)
            {
                Cell2 cell = cells2.get(row).get(k);
                if (k == colCount)
                {
                    if (subtotalCells0 != null)
                    {
                        Cell2 srcCell = subtotalCells0.get(k - 1);
                        cell.value = srcCell.value;
                        cell.text = srcCell.text;
                        cell.kind = srcCell.kind;
                        cell.setStyle(srcCell.getStyle());
                    }
                    else if (subtotalTotalCells != null)
                    {
                        Cell2 srcCell = subtotalTotalCells.get(k - 1);
                        cell.value = srcCell.value;
                        cell.text = srcCell.text;
                        cell.kind = srcCell.kind;
                        cell.setStyle(srcCell.getStyle());
                    }
                }
                else if (k == colCount - 1)
                {
                    CellStyle2 f = new CellStyle2(style.baseName, subtotalStyle);
                    f.copyFrom(style);
                    cell.setStyle(f);
                    cell.isSubtotal = true;
                    cell.kind = 4;
                    cell.level = spec.groupId;
                    cell.state = 1;
                }
                else
                {
                    if (subtotalCells0 != null)
                    {
                        Cell2 srcCell = subtotalCells0.get(k);
                        cell.value = srcCell.value;
                        cell.text = srcCell.text;
                        cell.kind = srcCell.kind;
                        cell.setStyle(srcCell.getStyle());
                    }
                    else if (subtotalTotalCells != null)
                    {
                        Cell2 srcCell = subtotalTotalCells.get(k);
                        cell.value = srcCell.value;
                        cell.text = srcCell.text;
                        cell.kind = srcCell.kind;
                        cell.setStyle(srcCell.getStyle());
                    }
                }
            }
        }

        CellStyle2 valueStyle = null;
        // Covers the first firstDataRow cells of the row, giving kind 4 cells still in state 0 the
        // subtotal style.
        for (int i = 0; i < firstDataRow; i++)
        {
            Cell2 cell = cells2.get(row).get(i);
            if (cell.kind == 4 && cell.state == 0)
            {
                CellStyle2 f = new CellStyle2(style.baseName, subtotalStyle);
                f.copyFrom(style);
                cell.setStyle(f);
                cell.state = 0;
            }
        }

        // Trailing cells get the grand-total style and state 0. They come after the restyle loop
        // above, which only touches kind 4 cells in state 0, so they keep the grand-total style.
        for (int j = 0; j < spec.trailingIndexes.size(); j++)
        {
            int col = spec.trailingIndexes.get(j);
            Cell2 cell = cells2.get(row).get(col);

            if (spec.perColumn)
            {
                String valueName = null;
                // Takes the value name of the first cell in this column, from firstRow up to
                // gridDepth, that has state 0 and is not a subtotal. If none is found, a plain
                // copy of the grand-total style is used.
                for (int k2 = firstRow; k2 < gridDepth; k2++)
                    if (cells2.get(k2).get(col).state == 0 && !cells2.get(k2).get(col).isSubtotal)
                    {
                        CellStyle2 st = cells2.get(k2).get(col).getStyle();
                        valueName = st != null ? st.valueName : null;
                        break;
                    }
                // A derived grand-total style is cached under baseName + "_" + col. When that
                // entry already carries another value name, the key gains "_" + row, e.g. base_5
                // becomes base_5_12, and put replaces any earlier style under that key.
                if (valueName != null && !valueName.equals(tstyle.valueName))
                {
                    String fname = tstyle.baseName + "_" + col;
                    CellStyle2 f = null;
                    if (formats.containsKey(fname))
                    {
                        f = formats.get(fname);
                        if (!f.valueName.equals(valueName))
                        {
                            f = null;
                            fname += "_" + row;
                        }
                    }
                    if (f == null)
                    {
                        f = new CellStyle2(fname, subtotalStyle);
                        f.copyFrom(tstyle);
                        f.valueName = valueName;
                        formats.put(fname, f);
                    }
                    cell.setStyle(f);
                }
                else
                {
                    CellStyle2 f = new CellStyle2(tstyle.baseName, subtotalStyle);
                    f.copyFrom(tstyle);
                    cell.setStyle(f);
                }
            }
            else
            {
                String valueName = spec.defaultName;
                if (valueName != null && !valueName.equals(tstyle.valueName))
                {
                    String fname = tstyle.baseName + "_" + col;
                    CellStyle2 f = null;
                    if (formats.containsKey(fname))
                    {
                        f = formats.get(fname);
                        if (!f.valueName.equals(valueName))
                        {
                            f = null;
                            fname += "_" + row;
                        }
                    }
                    if (f == null)
                    {
                        f = new CellStyle2(fname, subtotalStyle);
                        f.copyFrom(tstyle);
                        f.valueName = valueName;
                        formats.put(fname, f);
                    }
                    cell.setStyle(f);
                }
                else
                {
                    CellStyle2 f = new CellStyle2(tstyle.baseName, subtotalStyle);
                    f.copyFrom(tstyle);
                    cell.setStyle(f);
                }
            }
            cell.isSubtotal = true;
            cell.kind = 4;
            cell.level = spec.groupId;
            cell.state = 0;
        }
    }

    /**
     * Returns the named style, or "normal" when it is missing and addIfMissing is set, otherwise
     * null. Nothing is added to formats.
     */
    private CellStyle2 findFormat(String name, boolean addIfMissing)
    {
        CellStyle2 style = null;

        if (formats.containsKey(name))
            style = formats.get(name);
        else
        {
            if (addIfMissing)
                style = formats.get("normal");
        }
        return style;
    }
}
