package com.velradex.pivot;

import java.util.List;

/**
 * Style and grouping information attached to a label value: its group index and members, the
 * style to apply and the pinned row of a merged range.
 */
public class FieldStyle {
	public static class Range {
		public String rangeName;
	}

	public String uid;
	public String key;
	public int index = -1;
	public int kind;
	public String styleName;
	public Range range;
	public String dataKey;
	public boolean wrap;
	public List<Integer> rows;
	public List<GridCell> pinned;
	public List<FieldStyle> items;
	public List<FieldStyle> children;
}
