package com.velradex.util;

/**
 * The column a colour gradient is applied to (PivotTable's gradient setting "gs_col").
 */
public class ConnectionInfo
{
	public final int column;

	public ConnectionInfo(int column)
	{
		this.column = column;
	}
}
