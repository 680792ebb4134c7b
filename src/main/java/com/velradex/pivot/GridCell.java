/*
 * Holds one cell of a pivot grid as public mutable fields. The constructor and assign share one
 * path for setting the fourteen core fields. copy builds a new cell from those fields and then
 * carries over every other field by reference. getDisplayText and setCaption keep text and
 * displayText in step.
 */
package com.velradex.pivot;

import java.util.Map;

import com.velradex.util.NumericValue;

/**
 * One cell of a pivot grid. kind tells what the cell holds: 0 empty, 1 row label, 2 column group
 * value, 3 measure title or value, 4 inserted (index or subtotal) cell, 5 chart measure.
 * fieldIndex is the position of the field on its axis, index the measure (or band) index.
 */
public class GridCell {
	public int kind;
	public int fieldIndex;
	public int index;
	public String text;
	public String displayText;
	public String style;
	public String value;
	public int state;
	/**
	 * Stays -1 only for cells made with the empty constructor; the other constructor and assign
	 * overwrite it with the caller's groupId.
	 */
	public int groupId = -1;
	public Object link;
	public String tooltip;
	public boolean hidden;
	public int flag;
	public int depth;

	public int count;
	public int rank;
	public NumericValue key;
	public NumericValue numericValue;
	public int level;
	public int span;
	public int marker;
	public boolean shown;
	public int precision;
	public int flags;
	public int tableIndex;
	public PivotTable.ColumnInsertion info;
	public boolean isSubtotal;
	public boolean fixed;
	public boolean total;
	public String styleName;
	public String cellStyleName;
	public String fontStyle;
	public String dataKey;
	public boolean styled;
	public boolean wrap;
	public boolean listed;
	public int styleId;
	public String styleRef;
	public boolean selectable;
	public boolean selected;
	public int selectMode;
	public boolean hasMore;
	public Object chartData;
	public Map<String, NumericValue> values;
	public Map<String, NumericValue> periodValues;
	/**
	 * Private, unlike the other fields, and reached through getFormat and setFormat; copy hands
	 * the same CellFormat object to the new cell.
	 */
	private CellFormat format;

	public GridCell() {
	}

	public GridCell(int kind, int fieldIndex, int index, String text, String displayText, String style, String value,
			int state, int groupId, Object link, String tooltip, boolean hidden, int flag, int depth) {
		assign(kind, fieldIndex, index, text, displayText, style, value, state, groupId, link, tooltip, hidden, flag,
				depth);
	}

	/**
	 * Writes only these fourteen fields. count, rank, the style fields, the value maps, format and
	 * the rest keep whatever they held, so a cell reused through assign still carries its earlier
	 * values in them.
	 */
	public void assign(int kind, int fieldIndex, int index, String text, String displayText, String style,
			String value, int state, int groupId, Object link, String tooltip, boolean hidden, int flag, int depth) {
		this.kind = kind;
		this.fieldIndex = fieldIndex;
		this.index = index;
		this.text = text;
		this.displayText = displayText;
		this.style = style;
		this.value = value;
		this.state = state;
		this.groupId = groupId;
		this.link = link;
		this.tooltip = tooltip;
		this.hidden = hidden;
		this.flag = flag;
		this.depth = depth;
	}

	/**
	 * A shallow copy: the new cell shares link, info, format and the value maps with the source.
	 */
	public static GridCell copy(GridCell c) {
		// The constructor sets the fourteen core fields, and every other field needs its own line
		// below. A field added to the class without such a line comes out at its default value in
		// the copy.
		GridCell n = new GridCell(c.kind, c.fieldIndex, c.index, c.text, c.displayText, c.style, c.value, c.state,
				c.groupId, c.link, c.tooltip, c.hidden, c.flag, c.depth);
		n.count = c.count;
		n.rank = c.rank;
		n.key = c.key;
		n.numericValue = c.numericValue;
		n.level = c.level;
		n.span = c.span;
		n.marker = c.marker;
		n.shown = c.shown;
		n.precision = c.precision;
		n.flags = c.flags;
		n.tableIndex = c.tableIndex;
		n.info = c.info;
		n.isSubtotal = c.isSubtotal;
		n.fixed = c.fixed;
		n.total = c.total;
		n.styleName = c.styleName;
		n.cellStyleName = c.cellStyleName;
		n.fontStyle = c.fontStyle;
		n.dataKey = c.dataKey;
		n.styled = c.styled;
		n.wrap = c.wrap;
		n.listed = c.listed;
		n.styleId = c.styleId;
		n.styleRef = c.styleRef;
		n.selectable = c.selectable;
		n.selected = c.selected;
		n.selectMode = c.selectMode;
		n.hasMore = c.hasMore;
		n.chartData = c.chartData;
		// Both cells now point at the same maps, so a value put through one cell is seen by the
		// other.
		n.values = c.values;
		n.periodValues = c.periodValues;
		n.format = c.format;
		return n;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * The display text when one is set, else the text.
	 */
	public String getDisplayText() {
		// Only null falls back to text: a displayText of "" is returned as "" even when text is
		// "Total".
		return displayText != null ? displayText : text;
	}

	public void setCaption(String caption) {
		// Clearing displayText makes getDisplayText return the new caption rather than an older
		// display text.
		this.text = caption;
		this.displayText = null;
	}

	public CellFormat getFormat() {
		return format;
	}

	public void setFormat(CellFormat format) {
		this.format = format;
	}

	public boolean isEmpty() {
		// Looks only at text, so a cell with text null and displayText "x" still counts as empty.
		return text == null || text.length() == 0;
	}
}
