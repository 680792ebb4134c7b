package com.velradex.pivot;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of one report run: the drill mode and its parameters, value ranges and the column set
 * the result must be aligned with.
 */
public class ExecuteParams {
	public int mode;
	public int runMode;
	public int index;
	public int level;
	public String itemId;
	public String itemKey;
	public List<FilterParam> params = new ArrayList<FilterParam>();
	public int rangeMode;
	public double rangeFrom = Double.NaN;
	public double rangeTo = Double.NaN;
	public double valueFrom = Double.NaN;
	public double valueTo = Double.NaN;
	private List<String> columns = new ArrayList<String>();

	public List<String> getColumns() {
		return columns;
	}

	public int columnCount() {
		return columns.size();
	}
}
