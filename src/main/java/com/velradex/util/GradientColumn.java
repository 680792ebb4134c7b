package com.velradex.util;

/**
 * The column a colour gradient is applied to (PivotTable's gradient setting "gs_col").
 */
public class GradientColumn
{
	public final int column;

	public GradientColumn(int column)
	{
		this.column = column;
	}
}
