package com.velradex.cube;

/**
 * One field (distinct value) of a cube dimension: its text and the id the row files refer to it
 * by.
 */
public class DimensionField {
	public int id;
	public String value;
	/**
	 * The id report items know this field by (ReportItem.getChildName); the field id.
	 */
	public int itemId;
	public int actCustom;
	public int normalizedType;

	public DimensionField(String value, int id, int actCustom, int normalizedType) {
		this.value = value;
		this.id = id;
		this.itemId = id;
		this.actCustom = actCustom;
		this.normalizedType = normalizedType;
	}
}
