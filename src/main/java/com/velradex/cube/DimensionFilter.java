package com.velradex.cube;

import java.util.HashMap;
import java.util.Map;

import com.velradex.util.NumericValue;

/**
 * A condition on one dimension of a file cube that excludes rows. With key 0 or more it applies
 * to the rows whose field in the dimension is key and tests their value against min/max; with a
 * negative key it tests the row's field id against the excluded field ids.
 */
public class DimensionFilter {
	public int dimensionId;
	public int key = -1;
	public Map<Integer, Boolean> excludedFields = new HashMap<Integer, Boolean>();
	public NumericValue min = null;
	public NumericValue max = null;

	/**
	 * True when the row is excluded: fieldId 0 or more is tested against the excluded field ids,
	 * else the value against min and max.
	 */
	public boolean excludes(int fieldId, NumericValue value) {
		if (fieldId > -1) {
			return excludedFields.containsKey(fieldId);
		}

		return (min != null && NumericValue.lessThan(value, min)) || (max != null && NumericValue.greaterThan(value, max));
	}
}
