package com.velradex.cube;

import java.util.ArrayList;
import java.util.List;

import com.velradex.pivot.ReportItem;

/**
 * A report item placed on a file cube: the dimension it reads, the measure field it is bound to
 * (for a measure stored in the rows), and the specs of its sub items.
 */
public class CubeItemSpec {
	public ReportItem item;
	public Dimension dimension;
	public List<CubeItemSpec> children = new ArrayList<CubeItemSpec>();
	public boolean measureFlag = false;

	private DimensionField field;
	private String label;

	public CubeItemSpec(ReportItem item, Dimension dimension, DimensionField field) {
		this.item = item;
		this.dimension = dimension;
		this.field = field;
	}

	public void addChild(CubeItemSpec child) {
		children.add(child);
	}

	public Dimension dimension() {
		return dimension;
	}

	public DimensionField field() {
		return field;
	}

	public void setField(DimensionField field) {
		this.field = field;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * The id of the dimension (the row key column read at 3 + id), else the item's own sequence.
	 */
	public int sequence() {
		return (dimension != null) ? dimension.id : item.sequence;
	}

	public boolean isMeasure() {
		return measureFlag;
	}

	/**
	 * A measure whose value is stored in the rows: bound to a field of the measure dimension.
	 */
	public boolean isDerived() {
		return field != null && dimension != null && dimension.isMeasure;
	}

	/**
	 * Whether the measure field is the given one.
	 */
	public boolean matchesField(int fieldId) {
		return field != null && field.id == fieldId;
	}
}
