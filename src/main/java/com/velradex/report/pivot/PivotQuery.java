package com.velradex.report.pivot;

import com.velradex.content.UserContext;
import com.velradex.engine.report.query.ColumnDef;
import com.velradex.engine.report.query.TreeFilter;
import com.velradex.metaobject.QueryItem;
import com.velradex.util.XmlDocument;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * One query of a report sheet: the items it selects (rows, columns, measures, query items,
 * clusters) and, once QueryBuilder has generated it, its SQL text and clauses.
 */
public class PivotQuery implements Cloneable
{
	public int mode;
	public String dateFormat;
	public boolean useAliases = true;

	// the items of the query, in the order they are selected
	public List<QueryItem> items = new ArrayList<QueryItem>();
	public String rowDimension;
	public String columnDimension;
	public TreeFilter filter;
	public QueryItem filterItem;
	public Node whereFilterNode;
	public Node havingFilterNode;

	// generated query
	public String sqlText = "";
	public String queryNote = "";
	public String selectClause = "";
	public String columnsText = "";
	public String whereClause = "";
	public String havingClause = "";
	public String groupByClause = "";
	public String sortClause = "";
	public String groupText = "";
	public boolean distinctFlag = false;
	public boolean grouped = false;
	public boolean ordered = false;
	public boolean hasAggregate = false;
	public int columnCount = 0;
	public int columnPosition = -1;
	public List<ColumnDef> columns = new ArrayList<ColumnDef>();
	public List<ColumnDef> entries = new ArrayList<ColumnDef>();
	public List<QueryItem> groupItems = new ArrayList<QueryItem>();
	public List<QueryItem> measureItems = new ArrayList<QueryItem>();
	public List<String> measurePaths = new ArrayList<String>();
	// parameters of the SQL text, in order, and their types
	public List<String> sqlParams = new ArrayList<String>();
	public List<String> sqlParamTypes = new ArrayList<String>();

	public PivotQuery(int mode, String dateFormat)
	{
		this.mode = mode;
		this.dateFormat = dateFormat;
	}

	private QueryItem readItem(Connection conn, UserContext uc, PivotReportBuilder owner, Node node, String nodeType)
	{
		return new QueryItem(conn, owner, uc, XmlDocument.attributesToProperties(node), nodeType, mode, dateFormat, 0, true);
	}

	/** Adds a row item; its dimension becomes the row dimension. */
	public void addRow(Connection conn, UserContext uc, PivotReportBuilder owner, Node node)
	{
		QueryItem item = readItem(conn, uc, owner, node, "row");
		items.add(item);
		if (item.dimensions.size() > 0) {
			rowDimension = item.dimensions.get(0);
		}
	}

	/** Adds a column item; its dimension becomes the column dimension. */
	public void addColumn(Connection conn, UserContext uc, PivotReportBuilder owner, Node node)
	{
		QueryItem item = readItem(conn, uc, owner, node, "column");
		items.add(item);
		if (item.dimensions.size() > 0) {
			columnDimension = item.dimensions.get(0);
		}
	}

	/** Adds an item selected by the query (a column a filter or formula needs), once. */
	public void addColumn(QueryItem item)
	{
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).id != null && items.get(i).id.equals(item.id)) {
				return;
			}
		}
		items.add(item);
	}

	/** Adds a measure; a measure with the flag set is aggregated even without an aggregation. */
	public void addMeasure(Connection conn, UserContext uc, PivotReportBuilder owner, Node node, boolean flag)
	{
		QueryItem item = readItem(conn, uc, owner, node, "measure");
		if (flag) {
			item.aggregateFlag = "T";
		}
		items.add(item);
	}

	public void addQueryItem(Connection conn, UserContext uc, PivotReportBuilder owner, Node node)
	{
		items.add(readItem(conn, uc, owner, node, "queryitem"));
	}

	public void addCluster(Connection conn, UserContext uc, PivotReportBuilder owner, Node node)
	{
		items.add(readItem(conn, uc, owner, node, "cluster"));
	}

	/**
	 * Reads one report item of a sheet in report-item mode: the item is added, its "Filter"
	 * child becomes the query's filter, and its "WhereFilter"/"HavingFilter" children are kept
	 * for the filter clauses.
	 */
	public void loadReportItem(Connection conn, UserContext uc, PivotReportBuilder owner, Node node)
	{
		filterItem = readItem(conn, uc, owner, node, "rptitem");
		items.add(filterItem);
		Node f = XmlDocument.getChild(node, "Filter");
		if (f != null) {
			filter = new TreeFilter(conn, uc, owner, f, mode, dateFormat);
		}
		whereFilterNode = XmlDocument.getChild(node, "WhereFilter");
		havingFilterNode = XmlDocument.getChild(node, "HavingFilter");
	}

	/**
	 * Reads the sheet's sort option: each child names an item (uid) and a direction ("desc"
	 * sorts descending); the ORDER BY list refers to the items by their "c" + id column alias.
	 */
	public void setSortOption(Node node)
	{
		List<Node> list = XmlDocument.getChildElements(node);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			Properties p = XmlDocument.attributesToProperties(list.get(i));
			String uid = p.getProperty("uid");
			if (uid == null || uid.equals("")) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append("c").append(uid.replaceAll("-", "")).append("desc".equalsIgnoreCase(p.getProperty("direction")) ? " DESC" : " ASC");
		}
		sortClause = sb.toString();
		ordered = sortClause.length() > 0;
	}

	/**
	 * Writes the select list collected in selectClause after the SELECT already in sqlText and
	 * returns it; a query with aggregated measures is grouped by its other columns.
	 */
	public String buildColumns()
	{
		sqlText = sqlText + selectClause;
		grouped = measureItems.size() > 0;
		return selectClause;
	}

	/** A copy holding the same items (in a new list), for one report item's own query. */
	public PivotQuery clone()
	{
		PivotQuery copy = new PivotQuery(mode, dateFormat);
		copy.useAliases = useAliases;
		copy.items = new ArrayList<QueryItem>(items);
		copy.rowDimension = rowDimension;
		copy.columnDimension = columnDimension;
		return copy;
	}
}
