package com.velradex.metaobject;

import com.velradex.content.UserContext;
import com.velradex.engine.report.query.ColumnDef;
import com.velradex.engine.report.query.JoinCondition;
import com.velradex.report.pivot.PivotReportBuilder;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * A table of a cube model as the query builder uses it: a node of the join graph (its joins,
 * and the distance, previous node and edges of a shortest-path search) and the table a
 * report column is selected from (aliases, code and sort columns, restrictions).
 */
public class ModelTable implements Comparable<ModelTable>
{
	/** An edge of the join graph, built for one path search. */
	public static class Edge
	{
		public ModelTable target;
		public double weight;

		public Edge(ModelTable target, double weight)
		{
			this.target = target;
			this.weight = weight;
		}
	}

	// the table object of the model, and the element name it is known by
	public String uid;
	public String name;
	public String code;
	public int instance = 0;
	public String key;
	public int itemType;

	public String tableName;
	public String alias;
	public String aliasKey;
	public String tableAlias;

	// a derived table (sourceType 72) selects from its subQuery
	public int sourceType;
	public String subQuery;

	// model path "/root/folder/name" and the table's own path
	public String path;
	public String pathRoot;
	public String pathFolder;
	public String pathName;

	public Map<String, ColumnDef> columns = new HashMap<String, ColumnDef>();
	public List<JoinCondition> joins = new ArrayList<JoinCondition>();
	public boolean hasConditions = false;
	public List<QueryItem.Condition> conditions = null;

	public String codeDimension;
	public String codePath;
	public String sortDimension;
	public String sortPath;
	public boolean restricted = false;
	public List<QueryItem.Restriction> restrictions;

	// shortest-path search state
	public double distance = Double.POSITIVE_INFINITY;
	public ModelTable previous;
	public List<Edge> edges;

	public ModelTable()
	{
	}

	/**
	 * The table named by elementName: the uid of a table object (optionally followed by
	 * "#instance"), whose content name is the table name and whose columns are loaded, or a
	 * path whose last step is the table name (e.g. "/Conn/schema/owner/orders"). A name holding
	 * a space is wrapped in the quote pair.
	 */
	public ModelTable(Connection conn, int dbType, UserContext uc, PivotReportBuilder owner, String elementName, String[] quotes)
	{
		this.code = elementName;
		this.key = elementName;
		this.name = elementName;
		String id = elementName == null ? "" : elementName;
		if (id.indexOf("#") > -1) {
			this.instance = NumberParser.toIntOrZero(id.substring(id.indexOf("#") + 1));
			id = id.substring(0, id.indexOf("#"));
			this.code = id;
		}
		MetaObject object = (owner != null && id.length() > 0 && id.indexOf("/") < 0) ? owner.getMetaObject(conn, uc, id, false) : null;
		String table = (object != null && object.contentName != null) ? object.contentName : id.substring(id.lastIndexOf("/") + 1);
		if (table.indexOf(" ") > -1 && quotes != null && quotes.length > 1) {
			table = quotes[0] + table + quotes[1];
		}
		this.uid = id;
		this.tableName = table;
		this.tableAlias = table;
		this.aliasKey = table;
		if (object != null) {
			load(conn, uc, owner);
		}
	}

	/**
	 * Reads the column definitions (name and data type of each "column" element) from the
	 * content of the table object uid.
	 */
	public void load(Connection conn, UserContext uc, PivotReportBuilder owner)
	{
		MetaObject table = owner.getMetaObject(conn, uc, this.uid, false);
		if (table == null) {
			return;
		}
		XmlDocument doc = new XmlDocument(owner.getContentXml(conn, uc, table, true, 3));
		Node columnsNode = doc.selectNode("//columns");
		List<Node> list = XmlDocument.getChildElements(columnsNode, "column");
		for (int i = 0; i < list.size(); i++) {
			String columnName = XmlDocument.getAttribute(list.get(i), "name");
			this.columns.put(columnName, new ColumnDef(columnName, XmlDocument.getAttribute(list.get(i), "datatype")));
		}
	}

	/** The table's key in the join graph: code + "#" + instance. */
	public String getKey()
	{
		return this.code + "#" + this.instance;
	}

	/** Clears the search state: no previous node and no edges yet. */
	public void reset()
	{
		this.previous = null;
		this.edges = new ArrayList<Edge>();
	}

	public void addEdge(ModelTable target, int weight)
	{
		if (this.edges == null) {
			this.edges = new ArrayList<Edge>();
		}
		this.edges.add(new Edge(target, weight));
	}

	/** Orders by search distance, for the priority queue of the path search. */
	public int compareTo(ModelTable other)
	{
		return Double.compare(this.distance, other.distance);
	}
}
