package com.velradex.pivot;

import java.util.HashMap;

import org.w3c.dom.Node;

import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

/**
 * A highlight rule: the style key it uses and the field it targets (target 1 row field, 2 column
 * field, 3 measure; index on that axis). mode 1 formats the whole row, 2 the cell, 3 the column.
 */
public class HighlightOption {
	public String key;
	public String targetUid;
	public int target = 0;
	public int index = -1;
	public int mode = 2;
	private StyleDefinition style;

	/**
	 * A rule as a sheet's Highlights element lists it: the attributes key, targetuid (the uid of
	 * the item) and mode.
	 */
	public HighlightOption(Node node) {
		key = XmlDocument.attributeIfPresent(node, "key");
		targetUid = XmlDocument.attributeIfPresent(node, "targetuid");
		String m = XmlDocument.attributeIfPresent(node, "mode");
		mode = m == null ? mode : NumberParser.parseInt(m);
	}

	public void bindStyle(StyleDefinition style) {
		this.style = style;
	}

	public StyleDefinition getStyle() {
		return style;
	}

	public boolean isActive() {
		return style != null && target != 0;
	}

	/**
	 * A cell matches when it belongs to the target field.
	 */
	public boolean matches(GridCell cell) {
		if (!isActive() || cell == null) {
			return false;
		}
		switch (target) {
		case 1:
			return cell.kind == 1 && cell.fieldIndex == index;
		case 2:
			return cell.kind == 2 && cell.fieldIndex == index;
		case 3:
			return (cell.kind == 3 || cell.kind == 5) && cell.index == index;
		}
		return false;
	}

	/**
	 * Gives the cell the data format of the rule's style, registering it in formats once.
	 */
	public void apply(GridCell cell, HashMap<String, CellFormat> formats) {
		if (style == null || cell == null) {
			return;
		}
		String name = style.name + "_data";
		CellFormat data = formats.get(name);
		if (data == null) {
			CellFormat title = new CellFormat(style.name + "_title", style.name);
			data = new CellFormat(name, style.name);
			ReportItem.applyStyle(title, data, style);
			formats.put(name, data);
		}
		cell.setFormat(data);
	}
}
