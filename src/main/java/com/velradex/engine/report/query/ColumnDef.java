package com.velradex.engine.report.query;

/**
 * One output column of a query: the id of the item it belongs to and its data type (or, for
 * the entries of a query, its title).
 */
public class ColumnDef
{
	public String id;
	public String dataType;

	public ColumnDef(String id, String dataType)
	{
		this.id = id;
		this.dataType = dataType;
	}
}
