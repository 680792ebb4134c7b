package com.velradex.pivot;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

import com.velradex.util.NumberParser;
import com.velradex.util.NumericValue;
import com.velradex.util.XmlDocument;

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
	 * An option as a report item's Formulas element lists it: the attributes carry the field
	 * names in lower case, T marks a flag as set.
	 */
	public FieldOption(Node node) {
		id = XmlDocument.attributeIfPresent(node, "id");
		deleted = "T".equals(XmlDocument.attributeIfPresent(node, "deleted"));
		caption = XmlDocument.attributeIfPresent(node, "caption");
		fieldName = text(node, "fieldname");
		index = NumberParser.toIntOrZero(XmlDocument.attributeIfPresent(node, "index"));
		operation = text(node, "operation");
		direction = text(node, "direction");
		leading = "T".equals(XmlDocument.attributeIfPresent(node, "leading"));
		pinned = "T".equals(XmlDocument.attributeIfPresent(node, "pinned"));
		withSubtotals = "T".equals(XmlDocument.attributeIfPresent(node, "withsubtotals"));
		special = "T".equals(XmlDocument.attributeIfPresent(node, "special"));
		summaryFlag = "T".equals(XmlDocument.attributeIfPresent(node, "summaryflag"));
		targetField = XmlDocument.attributeIfPresent(node, "targetfield");
		positionOption = NumberParser.toIntOrZero(XmlDocument.attributeIfPresent(node, "positionoption"));
		scopeOption = NumberParser.toIntOrZero(XmlDocument.attributeIfPresent(node, "scopeoption"));
		displayOption = NumberParser.toIntOrZero(XmlDocument.attributeIfPresent(node, "displayoption"));
		extraOption = XmlDocument.attributeIfPresent(node, "extraoption");
		styleName = XmlDocument.attributeIfPresent(node, "stylename");
		formatString = text(node, "formatstring");
		aliasGroup = XmlDocument.attributeIfPresent(node, "aliasgroup");
		aliasType = XmlDocument.attributeIfPresent(node, "aliastype");
		aliasName = XmlDocument.attributeIfPresent(node, "aliasname");
		rowUid = XmlDocument.attributeIfPresent(node, "rowuid");
		colUid = XmlDocument.attributeIfPresent(node, "coluid");
		suffix = XmlDocument.attributeIfPresent(node, "suffix");
	}

	/** The attribute's text; "" when it is missing, as the layout compares these texts. */
	private static String text(Node node, String name) {
		String value = XmlDocument.attributeIfPresent(node, name);
		return value != null ? value : "";
	}

	/**
	 * Derives the option's title and data formats from the style, named after
	 * rowUid_colUid_suffix.
	 */
	public void setBaseStyle(StyleDefinition f) {
		String key = rowUid + "_" + colUid + "_" + suffix;
		String base = f != null ? f.name : "";
		format = new CellFormat(key + "_title", base);
		baseFormat = new CellFormat(key + "_data", base);
		if (f != null) {
			ReportItem.applyStyle(format, baseFormat, f);
		}
		resolved = true;
	}

	/**
	 * Derives the label and value formats of the option's subtotal rows from the style, named
	 * after aliasGroup_aliasType_aliasName.
	 */
	public void applyStyle(StyleDefinition f) {
		String key = aliasGroup + "_" + aliasType + "_" + aliasName;
		String base = f != null ? f.name : "";
		labelFormat = new CellFormat(key + "_label", base);
		valueFormat = new CellFormat(key + "_value", base);
		if (f != null) {
			ReportItem.applyStyle(labelFormat, valueFormat, f);
		}
	}
}
