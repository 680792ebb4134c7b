package com.velradex.engine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The user-defined-group mapping of a model table: the table's code and the columns that take
 * the ids of the group item chosen in the report.
 */
public class UdgMapping
{
	public String tableCode;
	public List<String> columns = new ArrayList<String>();
}
