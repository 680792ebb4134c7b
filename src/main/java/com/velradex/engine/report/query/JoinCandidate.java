package com.velradex.engine.report.query;

import com.velradex.metaobject.ColumnType;

/**
 * A join that can attach the table target to the table source while the FROM clause is built.
 */
public class JoinCandidate
{
	public ColumnType source;
	public ColumnType target;
	public JoinCondition join;

	public JoinCandidate(ColumnType source, ColumnType target, JoinCondition join)
	{
		this.source = source;
		this.target = target;
		this.join = join;
	}
}
