package com.velradex.cube;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import com.velradex.util.NumericValue;

/**
 * One record of a cube row file. Its key is a list of ints (4 bytes each, big-endian): the row id,
 * the block number (the data file it was loaded into), the value type, then for each dimension id
 * d the field id of the row in that dimension at 3 + d (-1 for no value; d 0 is the measure
 * dimension, whose entry names the measure the record's value belongs to). Its data is the value
 * as decimal text (UTF-8) when the value type is VALUE_NUMBER.
 */
public class CubeRow {
	public static final int VALUE_NONE = 0;
	public static final int VALUE_NUMBER = 1;

	public CubeSchema schema;
	public int valueType;
	public int rowId;
	public int blockNo;
	public NumericValue value;

	private boolean exact;

	public CubeRow(CubeSchema schema, int valueType, boolean exact) {
		this.schema = schema;
		this.valueType = valueType;
		this.exact = exact;
		this.value = NumericValue.empty(exact);
	}

	public void loadValues(byte[] data) {
		if (valueType == VALUE_NUMBER && data != null && data.length > 0) {
			value = NumericValue.parse(exact, new String(data, StandardCharsets.UTF_8));
		} else {
			value = NumericValue.empty(exact);
		}
	}

	public static int[] decode(byte[] key) {
		ByteBuffer b = ByteBuffer.wrap(key);
		int[] ints = new int[key.length / 4];

		for (int i = 0; i < ints.length; i++) {
			ints[i] = b.getInt();
		}

		return ints;
	}

	public static byte[] encode(int[] ints) {
		ByteBuffer b = ByteBuffer.allocate(ints.length * 4);

		for (int i = 0; i < ints.length; i++) {
			b.putInt(ints[i]);
		}

		return b.array();
	}
}
