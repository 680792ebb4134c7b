package com.velradex.pivot;

import java.util.HashMap;
import java.util.Map;

import com.velradex.util.NumericValue;

/**
 * A formula column of an item (rank, difference, percent of total, subtotal …) and its formats.
 */
public class FieldOption {
	public String id;
	public boolean deleted;
	public String caption;
	public String fieldName;
	public int index;
	/**
	 * RANK, DIFF, INCR, PERCENT_OF_TOTAL, CUMUL_PERCENT, …
	 */
	public String operation;
	public String direction;
	public boolean leading;
	public boolean pinned;
	public boolean withSubtotals;
	public boolean special;
	public boolean summaryFlag;
	/**
	 * Aggregate of a subtotal rule; null for options that add no rule.
	 */
	public String targetField;
	public int positionOption;
	public int scopeOption;
	public int displayOption;
	public String extraOption;
	public String styleName;
	public String formatString = "";
	public String aliasGroup;
	public String aliasType;
	public String aliasName;
	public String rowUid;
	public String colUid;
	public String suffix;
	public boolean resolved = false;
	public CellFormat format;
	public CellFormat baseFormat;
	public CellFormat labelFormat;
	public CellFormat valueFormat;
	/**
	 * Group totals by column index, then by row key.
	 */
	public Map<Integer, Map<String, NumericValue>> totals = new HashMap<Integer, Map<String, NumericValue>>();

	/**
	 * Derives the option's title and data formats from the style, named after
	 * rowUid_colUid_suffix.
	 */
	public void setBaseFormula(Formula f) {
		String key = rowUid + "_" + colUid + "_" + suffix;
		String base = f != null ? f.name : "";
		format = new CellFormat(key + "_title", base);
		baseFormat = new CellFormat(key + "_data", base);
		if (f != null) {
			ReportItem.applyConfig(format, baseFormat, f);
		}
		resolved = true;
	}

	/**
	 * Derives the label and value formats of the option's subtotal rows from the style, named
	 * after aliasGroup_aliasType_aliasName.
	 */
	public void applyFormula(Formula f) {
		String key = aliasGroup + "_" + aliasType + "_" + aliasName;
		String base = f != null ? f.name : "";
		labelFormat = new CellFormat(key + "_label", base);
		valueFormat = new CellFormat(key + "_value", base);
		if (f != null) {
			ReportItem.applyConfig(labelFormat, valueFormat, f);
		}
	}
}
