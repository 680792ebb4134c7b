package com.velradex.pivot;

/**
 * A value of a group state together with the rows that hold it.
 */
public class CellGroup {
	public GroupValue cell;
	public RowIndexSet indexes = new RowIndexSet();

	public CellGroup(GroupValue cell) {
		this.cell = cell;
	}
}
