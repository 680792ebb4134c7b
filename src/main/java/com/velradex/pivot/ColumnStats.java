/*
 * Keeps the running figures of one data column as state that callers fill in. The class computes
 * nothing itself: other code writes count, total and the bounds through the setters and appends to
 * values. flush empties them before the column is counted again, and toText writes a one-line
 * summary.
 */
package com.velradex.pivot;

import java.util.ArrayList;
import java.util.List;

import com.velradex.util.NumericValue;

/**
 * Running figures of one data column: total, low/high, min/max, count and the values seen.
 */
public class ColumnStats {
	private final boolean exactArithmetic;
	public boolean started = false;
	public boolean subtotalRow = false;
	/**
	 * Public, and flush clears it in place, so any reference to this list held elsewhere is
	 * emptied too.
	 */
	public List<NumericValue> values = new ArrayList<NumericValue>();
	private int index;
	private int position;
	private int count;
	private NumericValue total = NumericValue.EMPTY;
	private NumericValue low = NumericValue.EMPTY;
	private NumericValue high = NumericValue.EMPTY;
	private NumericValue minValue = NumericValue.EMPTY;
	private NumericValue maxValue = NumericValue.EMPTY;

	public ColumnStats(boolean exactArithmetic) {
		this.exactArithmetic = exactArithmetic;
	}

	/**
	 * Clears the figures so the column can be counted again.
	 */
	public void flush() {
		// index, position and subtotalRow are not reset, so the column keeps its place across a
		// flush.
		started = false;
		values.clear();
		count = 0;
		total = NumericValue.EMPTY;
		low = NumericValue.EMPTY;
		high = NumericValue.EMPTY;
		minValue = NumericValue.EMPTY;
		maxValue = NumericValue.EMPTY;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public NumericValue getTotal() {
		return total;
	}

	public void setTotal(NumericValue total) {
		this.total = total;
	}

	public NumericValue getLow() {
		return low;
	}

	public void setLow(NumericValue low) {
		this.low = low;
	}

	public NumericValue getHigh() {
		return high;
	}

	public void setHigh(NumericValue high) {
		this.high = high;
	}

	public NumericValue getMinValue() {
		return minValue;
	}

	public void setMinValue(NumericValue minValue) {
		this.minValue = minValue;
	}

	public NumericValue getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(NumericValue maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * One line: index, position, count, total, low and high, separated by ";".
	 */
	public String toText() {
		// Min, max and values are not written. With index 2, position 5 and count 3, the line
		// starts "2;5;3;", followed by total, low and high as their toString gives them.
		return index + ";" + position + ";" + count + ";" + total + ";" + low + ";" + high + "\n";
	}
}
