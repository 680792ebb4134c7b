package com.velradex.pivot;

import java.util.List;

/**
 * Row ordering rules of a pivot: mode "normal", "top"/"bottom" (keep limit rows by sortItem) or
 * "custom" (sort by customSpecs).
 */
public class RowOrdering {
	public String mode = "normal";
	public ReportItem sortItem;
	public String sortUid;
	public List<ReportItem> customSpecs;
	public List<ReportItem> customItems;
	public boolean fromStart;
	public int limit;
	public boolean sortAll;
}
