package com.velradex.metaobject;

import com.velradex.content.UserContext;
import com.velradex.engine.report.query.QueryBuilder;
import com.velradex.report.pivot.PivotReportBuilder;
import com.velradex.util.NumberParser;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * One item of a report query (row, column, measure, filter or query item), read from the
 * attributes of its report element: what it is, where its data comes from and how it is
 * selected, aggregated and filtered.
 */
public class QueryItem
{
	/** A fixed condition on a column of a table, applied whenever the table is joined. */
	public static class Condition
	{
		public String tableId;
		public int position;
		public String column;
		public String operator;
		public String value;
	}

	/** A restriction of an item to a table; the query builder retargets it to the joined table. */
	public static class Restriction
	{
		public String tableName;
	}

	public String id;
	public String uid;
	public String key;
	public String itemKey;
	public String itemName;
	public String title;
	public String kind;
	public int itemType;
	public int subType;
	public int valueType;
	public int resultType;
	public int level;
	public int state;
	public int position = -1;
	public String path;
	public String alias;
	public String udgKey;

	public String dataType;
	public String datePart;
	public String dateExpression;
	public String expression;
	public String formula;
	public String formulaText;
	public String filterExpression;
	public String constantValue;
	public String aggregation;
	public String aggrName;
	public String aggregateFlag = "F";
	public String distinctFlag = "F";
	public int displayMode;
	public int groupMode;
	public int rangeType;
	public int combineMode;
	public int joinType;

	public String fieldName;
	public String columnName;
	public String column;
	public String dataSource;
	public String sourceId;
	public String tableId;
	public String tablePrefix;
	public String rootTable;
	public String keyPath;
	public String codePath;
	public String sortPath;
	public String dimensionColumn;

	public List<String> columns = new ArrayList<String>();
	public List<String> columnNames = new ArrayList<String>();
	public List<String> fieldNames = new ArrayList<String>();
	public List<String> formulaNames = new ArrayList<String>();
	public List<String> aliases = new ArrayList<String>();
	public List<String> sourceNames = new ArrayList<String>();
	public List<String> sourceIds = new ArrayList<String>();
	public List<String> tables = new ArrayList<String>();
	public List<String> dimensions = new ArrayList<String>();
	public List<Integer> dataTypes = new ArrayList<Integer>();
	public List<Integer> lengths = new ArrayList<Integer>();
	public List<Integer> levels = new ArrayList<Integer>();
	public List<Restriction> restrictions = new ArrayList<Restriction>();
	public List<QueryItem> children = new ArrayList<QueryItem>();
	public QueryItem latitudeItem;
	public QueryItem longitudeItem;
	public QueryBuilder.Condition condition;

	private int selectedIndex = 0;
	private int sortIndex = -1;

	/**
	 * Reads the item from the attributes of its element (props): uid, id, name, title, kind,
	 * type, datatype, alias, aggregation, formula, expression, fieldname, column and the
	 * ";"-separated source lists. nodeType names the element kind ("filter", "queryitem"),
	 * mode is the report mode and level the item's level in its hierarchy.
	 */
	public QueryItem(Connection conn, PivotReportBuilder owner, UserContext uc, Properties props, String nodeType, int mode,
			String dateFormat, int level, boolean load)
	{
		this.uid = props.getProperty("uid");
		this.id = props.getProperty("id", this.uid);
		this.key = props.getProperty("key", this.id);
		this.itemKey = props.getProperty("itemkey", this.uid);
		this.itemName = props.getProperty("name");
		this.title = props.getProperty("title", this.itemName);
		this.kind = props.getProperty("kind", "");
		this.itemType = NumberParser.toIntOrZero(props.getProperty("type"));
		this.subType = NumberParser.toIntOrZero(props.getProperty("subtype"));
		this.valueType = NumberParser.toIntOrZero(props.getProperty("valuetype"));
		this.level = level;
		this.path = props.getProperty("path");
		this.alias = props.getProperty("alias");
		this.udgKey = props.getProperty("udgkey");
		this.dataType = props.getProperty("datatype", "");
		this.datePart = props.getProperty("datepart", "");
		this.expression = props.getProperty("expression", "");
		this.formula = props.getProperty("formula", "");
		this.formulaText = props.getProperty("formula", "");
		this.aggregation = props.getProperty("aggregation");
		this.aggregateFlag = props.getProperty("aggregate", "F");
		this.distinctFlag = props.getProperty("distinct", "F");
		this.displayMode = NumberParser.toIntOrZero(props.getProperty("displaymode"));
		this.rangeType = NumberParser.toIntOrZero(props.getProperty("rangetype"));
		this.joinType = NumberParser.toIntOrZero(props.getProperty("jointype"));
		this.fieldName = props.getProperty("fieldname");
		this.columnName = props.getProperty("column");
		this.column = this.columnName;
		this.dataSource = props.getProperty("datasource");
		this.sourceId = props.getProperty("sourceid");
		this.tableId = props.getProperty("tableid");
		this.rootTable = props.getProperty("roottable");
		this.keyPath = props.getProperty("keypath");
		this.codePath = props.getProperty("codepath");
		this.sortPath = props.getProperty("sortpath");
		split(props.getProperty("columns"), this.columns);
		split(props.getProperty("columns"), this.columnNames);
		split(props.getProperty("sources"), this.sourceNames);
		split(props.getProperty("sourceids"), this.sourceIds);
		split(props.getProperty("tables"), this.tables);
		split(props.getProperty("dimensions"), this.dimensions);
		// the instance of each table in tables ("levels"), 0 where none is given
		List<String> instances = new ArrayList<String>();
		split(props.getProperty("levels"), instances);
		for (int i = 0; i < this.tables.size(); i++) {
			this.levels.add(i < instances.size() ? NumberParser.toIntOrZero(instances.get(i)) : 0);
		}
	}

	private static void split(String text, List<String> into)
	{
		if (text != null && text.length() > 0) {
			into.addAll(Arrays.asList(text.split(";")));
		}
	}

	/** The key the item's operand is written under in formulas (as "[key]"); withLevel adds "#level". */
	public String getKey(boolean withLevel)
	{
		String k = this.key != null ? this.key : this.id;
		return withLevel ? k + "#" + this.level : k;
	}

	/** The item's operand as it stands in a formula text: "[key]". */
	public String getName(boolean withLevel)
	{
		return "[" + getKey(withLevel) + "]";
	}

	public int getLevel()
	{
		return this.level;
	}

	/** The index of the child a selector item (type 90) selects. */
	public int getSelectedIndex()
	{
		return this.selectedIndex;
	}

	public void setSortIndex(int index)
	{
		this.sortIndex = index;
	}

	/**
	 * The SQL value of a filter value code: "value" holds the value, "issql" is "T" when it is
	 * SQL text to be written as it is. For an expression item (type 70) the code is put into
	 * the item's expression at "[value]".
	 */
	public Properties evaluateExpression(String code, int dbType)
	{
		Properties p = new Properties();
		String value = code == null ? "" : code;
		boolean isSql = false;
		if (this.itemType == 70 && this.expression != null && this.expression.length() > 0) {
			value = NumberParser.replace(this.expression, "value", NumberParser.escape(dbType, value));
			isSql = true;
		}
		p.setProperty("value", value);
		p.setProperty("issql", isSql ? "T" : "F");
		return p;
	}

	/** The parts of a composite value (type 71), separated by ";". */
	public List<String> getCompositeValues(String value)
	{
		List<String> parts = new ArrayList<String>();
		split(value, parts);
		return parts;
	}

	/**
	 * Whether the item can be used in the cube: its object exists for the user and, when a
	 * cube uid is given, lies under that cube.
	 */
	public boolean validate(Connection conn, UserContext uc, PivotReportBuilder owner, String cubeUid)
	{
		if (this.uid == null || this.uid.equals("")) {
			return false;
		}
		MetaObject object = owner.getMetaObject(conn, uc, this.uid, false);
		if (object == null) {
			return false;
		}
		if (cubeUid == null || cubeUid.equals("")) {
			return true;
		}
		List<MetaObject> path = owner.getParentPath(conn, uc, object, null);
		for (int i = 0; i < path.size(); i++) {
			if (cubeUid.equals(path.get(i).uid)) {
				return true;
			}
		}
		return false;
	}
}
