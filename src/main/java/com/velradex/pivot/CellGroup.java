package com.velradex.pivot;

/**
 * A value of a group state together with the rows that hold it.
 */
public class CellGroup {
	public CellValue cell;
	public ItemSelector indexes = new ItemSelector();

	public CellGroup(CellValue cell) {
		this.cell = cell;
	}
}
