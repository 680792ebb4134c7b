package com.velradex.pivot;

import java.util.List;

/**
 * One distinct value of an item's group state.
 */
public class GroupValue {
	public String code;
	public String text;
	public String displayText;
	public String style;
	public String value;
	public String sortKey;
	public String fieldKey;
	public String format;
	public boolean visible = true;
	public boolean selected = true;
	/**
	 * Data row keys of this option, looked up once.
	 */
	public List<Integer> rowKeys;
}
