package com.velradex.pivot;

/**
 * A value of a group state together with the rows that hold it.
 */
public class CellGroup {
	public GroupValue cell;
	public ItemSelector indexes = new ItemSelector();

	public CellGroup(GroupValue cell) {
		this.cell = cell;
	}
}
