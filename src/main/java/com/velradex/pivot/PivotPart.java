package com.velradex.pivot;

/**
 * One part of a combined grid.
 */
public class PivotPart {
	public PivotTable table;
}
