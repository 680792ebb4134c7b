package com.velradex.cube;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The dimensions of a file cube, each in the slot of its id; slots without a dimension are null.
 * The measure dimension has no slot: it is kept apart, and its fields are the cube's measures.
 */
public class CubeSchema {
	private List<Dimension> dimensions = new ArrayList<Dimension>();
	private Dimension measureDimension = null;

	/**
	 * Puts a regular dimension into the slot of its id, or sets the measure dimension.
	 */
	public void add(Dimension d) {
		if (d.isMeasure) {
			measureDimension = d;
			return;
		}

		while (dimensions.size() <= d.id) {
			dimensions.add(null);
		}

		dimensions.set(d.id, d);
	}

	/**
	 * The dimension in slot i, or null.
	 */
	public Dimension get(int i) {
		return (i >= 0 && i < dimensions.size()) ? dimensions.get(i) : null;
	}

	public int size() {
		return dimensions.size();
	}

	public Dimension findByName(String name) {
		for (int i = 0; i < dimensions.size(); i++) {
			if (dimensions.get(i) != null && dimensions.get(i).name.equals(name)) {
				return dimensions.get(i);
			}
		}

		return null;
	}

	/**
	 * The measure whose name is the given text, or null.
	 */
	public DimensionField findField(String name) {
		return (measureDimension != null) ? measureDimension.findField(name) : null;
	}

	public static byte[] toBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
