package com.velradex.core.analysis.report;

/**
 * One row of a query result read as a code/value pair (ResultUtil.parseRows).
 */
public class ResultRow
{
	public String code;

	public String value;

	public ResultRow(String code, String value)
	{
		this.code = code;
		this.value = value;
	}
}
