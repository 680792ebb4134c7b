package com.velradex.engine.report.query;

import com.velradex.metaobject.ModelTable;

/**
 * A join that can attach the table target to the table source while the FROM clause is built.
 */
public class JoinCandidate
{
	public ModelTable source;
	public ModelTable target;
	public JoinCondition join;

	public JoinCandidate(ModelTable source, ModelTable target, JoinCondition join)
	{
		this.source = source;
		this.target = target;
		this.join = join;
	}
}
