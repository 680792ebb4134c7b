package com.velradex.report.pivot;

import com.velradex.engine.report.query.QueryBuilder;
import com.velradex.engine.report.query.TreeFilter;
import com.velradex.metaobject.MetaObject;
import com.velradex.pivot.FilterSet;
import com.velradex.pivot.ReportItem;
import com.velradex.util.NumberParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A pivot request of a report sheet: its row, column, value, measure and extra items, its
 * filters and tree filter, and how its query is run.
 */
public class PivotRequest
{
	public List<ReportItem> rowItems = new ArrayList<ReportItem>();
	public List<ReportItem> columnItems = new ArrayList<ReportItem>();
	public List<ReportItem> valueItems = new ArrayList<ReportItem>();
	public List<ReportItem> measureItems = new ArrayList<ReportItem>();
	public List<ReportItem> extraItems = new ArrayList<ReportItem>();
	public List<ReportItem> clusterData = new ArrayList<ReportItem>();
	public boolean lineNumbers = false;
	public FilterSet filters;
	public TreeFilter columnRoot;

	/**
	 * The query mode for the type of the cube object: a cube (7) is queried through its model
	 * (QueryBuilder.MODE_CUBE, 1), an SQL cube (36) runs its own SQL (MODE_EXECUTE_SQL, 2), an
	 * MCube (30) is read directly (MODE_MCUBE, 3) and a NoSQL or Mongo source (35, 88) gets a
	 * pipeline (MODE_NOSQL, 5); any other type gives 0.
	 */
	public static int getReportMode(int metaType)
	{
		switch (metaType) {
			case MetaObject.TYPE_CUBE:
				return QueryBuilder.MODE_CUBE;
			case MetaObject.TYPE_SQL_CUBE:
				return QueryBuilder.MODE_EXECUTE_SQL;
			case MetaObject.TYPE_MCUBE:
				return QueryBuilder.MODE_MCUBE;
			case MetaObject.TYPE_NOSQL:
			case MetaObject.TYPE_MONGO_DATA:
				return QueryBuilder.MODE_NOSQL;
			default:
				return QueryBuilder.MODE_NONE;
		}
	}

	/**
	 * The sheet's dataquerymode: 0 a full pivot query, 1 row dimensions only, 2 one query per
	 * report item; missing or unreadable text gives 0.
	 */
	public static int getDataQueryMode(String text)
	{
		return NumberParser.toIntOrZero(text);
	}
}
