package com.velradex.pivot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.velradex.util.NumericValue;

/**
 * A subtotal or grand total rule: the key column that delimits groups (-1 for a grand total), the
 * label and value columns, where the rows go and how the values aggregate. Accumulators are kept
 * per instance (one per column spec) and per value column.
 */
public class ExpansionRule {

	/**
	 * The accumulator of one instance and value column.
	 */
	public static class CellConfig {
		public NumericValue value = NumericValue.EMPTY;
		public Map<String, NumericValue> periodValues = new HashMap<String, NumericValue>();
		public String formulaText;
		public int flag;
	}

	/**
	 * Named parameters of the aggregate, such as k of a percentile, given as "k=50;...".
	 */
	public static class Params {
		private final Map<String, String> values = new HashMap<String, String>();

		public Params(String text) {
			String[] parts = text.split(";");
			for (int i = 0; i < parts.length; i++) {
				int p = parts[i].indexOf('=');
				if (p > 0) {
					values.put(parts[i].substring(0, p).trim(), parts[i].substring(p + 1).trim());
				}
			}
		}

		public String getParam(String name) {
			return values.get(name);
		}
	}

	public boolean exactArithmetic;
	public String label;
	public String defaultName;
	public List<Integer> labelColumns;
	/**
	 * Aggregate function name, such as SUM, AVG, MIN, MAX, STDEV or PERCENTILE.
	 */
	public String aggregate;
	public int keyColumn;
	public List<Integer> valueColumns;
	public boolean perColumn;
	public String subtotalStyle;
	public String grandTotalStyle;
	/**
	 * 0 puts the rows below their group, 1 above it.
	 */
	public int position;
	public boolean anchored;
	public int subtotalMode;
	public boolean skipFirstRow;
	public Params params;
	public int instanceCount;
	public FieldOption option;
	public List<ExpansionGroup> groups = new ArrayList<ExpansionGroup>();
	public List<Integer> rowCounters = new ArrayList<Integer>();
	public List<List<Integer>> cellCounters = new ArrayList<List<Integer>>();
	public List<List<CellConfig>> totals = new ArrayList<List<CellConfig>>();
	public List<List<CellConfig>> aggregates = new ArrayList<List<CellConfig>>();
	public List<List<List<NumericValue>>> valueLists = new ArrayList<List<List<NumericValue>>>();

	public ExpansionRule(boolean exactArithmetic, String label, List<Integer> labelColumns, String aggregate,
			int keyColumn, List<Integer> valueColumns, int perColumn, String subtotalStyle, String grandTotalStyle,
			int position, int scope, int subtotalMode, int instanceCount, String params, FieldOption option) {
		this.exactArithmetic = exactArithmetic;
		this.label = label;
		this.defaultName = label;
		this.labelColumns = labelColumns;
		this.aggregate = aggregate;
		this.keyColumn = keyColumn;
		this.valueColumns = valueColumns;
		this.perColumn = perColumn == 1;
		this.subtotalStyle = subtotalStyle;
		this.grandTotalStyle = grandTotalStyle;
		this.position = position;
		this.anchored = scope == 1;
		this.subtotalMode = subtotalMode;
		this.instanceCount = instanceCount;
		this.params = (params != null && !params.equals("")) ? new Params(params) : null;
		this.option = option;
		for (int v = 0; v < instanceCount; v++) {
			rowCounters.add(0);
			List<Integer> counters = new ArrayList<Integer>();
			List<CellConfig> t = new ArrayList<CellConfig>();
			List<CellConfig> a = new ArrayList<CellConfig>();
			List<List<NumericValue>> l = new ArrayList<List<NumericValue>>();
			for (int w = 0; w < valueColumns.size(); w++) {
				counters.add(0);
				t.add(new CellConfig());
				a.add(new CellConfig());
				l.add(new ArrayList<NumericValue>());
			}
			cellCounters.add(counters);
			totals.add(t);
			aggregates.add(a);
			valueLists.add(l);
		}
	}

	/**
	 * Sets the aggregate of instance v, value column w.
	 */
	public void setValue(int v, int w, NumericValue value) {
		aggregates.get(v).get(w).value = value;
	}

	/**
	 * Starts the aggregate of instance v, value column w from the given value.
	 */
	public void setBase(int v, int w, NumericValue value) {
		setValue(v, w, value);
	}

	public void setTotal(int v, int w, NumericValue value) {
		totals.get(v).get(w).value = value;
	}

	/**
	 * A negative w sets the flag of every value column of instance v.
	 */
	public void setFlag(int v, int w, int flag) {
		if (w < 0) {
			for (int i = 0; i < totals.get(v).size(); i++) {
				totals.get(v).get(i).flag = flag;
			}
		} else {
			totals.get(v).get(w).flag = flag;
		}
	}

	/**
	 * Clears the collected values of instance v, value column w.
	 */
	public void reset(int v, int w) {
		valueLists.get(v).set(w, new ArrayList<NumericValue>());
		aggregates.get(v).get(w).periodValues.clear();
	}
}
