package com.velradex.engine.report.query;

import com.velradex.metaobject.ModelTable;

import java.util.Map;

/**
 * A join between two tables of a cube model: left.leftColumn = right.rightColumn, where a
 * side's format (e.g. "UPPER({FIELD})") wraps its column. The join type is the text the model
 * stores ("left outer", "right outer", "full outer", "natural"); none means an inner join.
 */
public class JoinCondition
{
	public ModelTable left;
	public ModelTable right;
	public String leftColumn;
	public String rightColumn;
	public String leftFormat;
	public String rightFormat;
	public String joinType;

	public JoinCondition()
	{
	}

	/**
	 * The join of left.leftColumn and right.rightColumn; a table not yet in tables is added
	 * under its key, and the join is registered on both tables.
	 */
	public JoinCondition(Map<String, ModelTable> tables, ModelTable left, String leftColumn, ModelTable right, String rightColumn)
	{
		this.left = left;
		this.right = right;
		this.leftColumn = leftColumn;
		this.rightColumn = rightColumn;
		if (left != null && right != null) {
			if (!tables.containsKey(left.getKey())) {
				tables.put(left.getKey(), left);
			}
			if (!tables.containsKey(right.getKey())) {
				tables.put(right.getKey(), right);
			}
			left.joins.add(this);
			right.joins.add(this);
		}
	}

	/** Identifies the join: both table keys and both columns. */
	public String getKey()
	{
		return (left != null ? left.getKey() : "") + "." + leftColumn + "=" + (right != null ? right.getKey() : "") + "." + rightColumn;
	}
}
