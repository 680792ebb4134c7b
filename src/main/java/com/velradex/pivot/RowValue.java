package com.velradex.pivot;

import java.util.Calendar;

import com.velradex.util.NumericValue;

/**
 * One value of a data row or of a header combination: the raw code/text, its display forms and
 * the item it belongs to.
 */
public class RowValue {
	public ReportItem item;
	public String text;
	public String displayText;
	public String label;
	public String subLabel;
	public String code;
	public String group;
	public String value;
	public String style;
	public String link;
	public String tooltip;
	public boolean hidden;
	public int flag;
	public FieldStyle info;
	public FilterItem filterItem;
	public String rawValue;
	public NumericValue number;
	public int index;
	public Calendar calendar;

	public RowValue(ReportItem item) {
		this.item = item;
	}

	/**
	 * A value taken from a grid cell, such as a header cell used as a filter.
	 */
	public RowValue(ReportItem item, GridCell cell) {
		this.item = item;
		this.text = cell.text;
		this.displayText = cell.displayText;
		this.style = cell.style;
		this.value = cell.value;
		this.tooltip = cell.tooltip;
		this.hidden = cell.hidden;
		this.flag = cell.flag;
	}

	public static RowValue copy(RowValue c) {
		RowValue n = new RowValue(c.item);
		n.text = c.text;
		n.displayText = c.displayText;
		n.label = c.label;
		n.subLabel = c.subLabel;
		n.code = c.code;
		n.group = c.group;
		n.value = c.value;
		n.style = c.style;
		n.link = c.link;
		n.tooltip = c.tooltip;
		n.hidden = c.hidden;
		n.flag = c.flag;
		n.info = c.info;
		n.filterItem = c.filterItem;
		n.rawValue = c.rawValue;
		n.number = c.number;
		n.index = c.index;
		n.calendar = c.calendar;
		return n;
	}
}
