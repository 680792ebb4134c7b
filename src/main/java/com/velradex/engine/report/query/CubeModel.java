package com.velradex.engine.report.query;

import com.velradex.content.UserContext;
import com.velradex.engine.model.UdgMapping;
import com.velradex.metaobject.ModelTable;
import com.velradex.metaobject.MetaObject;
import com.velradex.report.pivot.PivotReportBuilder;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * The tables and joins of a cube's data model, as the query builder joins them. Models are
 * cached in igcServer.reportCache per user and cube; a cached model is used through a copy
 * (copyFrom), so path searches never change the cached tables.
 */
public class CubeModel
{
	public long updateDate;
	public String sqlSyntax;
	public String prefixSql;
	private List<ModelTable> tables = new ArrayList<ModelTable>();
	private List<JoinCondition> joins = new ArrayList<JoinCondition>();
	private List<UdgMapping> mappings = new ArrayList<UdgMapping>();

	public CubeModel()
	{
	}

	/**
	 * Reads the model content: each "table" element under /smsg/item/tables (attributes uid,
	 * name, tablename, alias, instance, sourcetype, path; a derived table's SQL is its text),
	 * each "join" element under /smsg/item/joins (left and right name a table as "uid#instance";
	 * leftcolumn, rightcolumn, leftformat, rightformat, jointype), each "mapping" element under
	 * /smsg/item/udgmappings (tablecode; columns separated by ";") and the text of
	 * /smsg/item/prefixsql.
	 */
	public CubeModel(String cubeUid, UserContext uc, Connection conn, PivotReportBuilder owner, MetaObject model, XmlDocument modelXml)
	{
		Map<String, ModelTable> byKey = new HashMap<String, ModelTable>();
		List<Node> list = XmlDocument.getChildElements(modelXml.selectNode("/smsg/item/tables"), "table");
		for (int i = 0; i < list.size(); i++) {
			Node n = list.get(i);
			ModelTable t = new ModelTable();
			t.uid = XmlDocument.getAttribute(n, "uid");
			t.code = t.uid;
			t.key = t.uid;
			t.name = XmlDocument.getAttribute(n, "name");
			t.tableName = XmlDocument.getAttribute(n, "tablename");
			t.alias = XmlDocument.getAttribute(n, "alias");
			t.aliasKey = t.name;
			t.tableAlias = t.tableName;
			t.instance = Math.max(0, NumberParser.parseInt(XmlDocument.getAttribute(n, "instance")));
			t.sourceType = NumberParser.toIntOrZero(XmlDocument.getAttribute(n, "sourcetype"));
			t.subQuery = XmlDocument.getNodeText(n).trim();
			t.path = XmlDocument.getAttribute(n, "path");
			String[] steps = t.path.split("/");
			if (steps.length > 3) {
				t.pathRoot = steps[1];
				t.pathFolder = steps[2];
				t.pathName = steps[3];
			}
			this.tables.add(t);
			byKey.put(t.getKey(), t);
		}
		list = XmlDocument.getChildElements(modelXml.selectNode("/smsg/item/joins"), "join");
		for (int i = 0; i < list.size(); i++) {
			Node n = list.get(i);
			ModelTable left = byKey.get(XmlDocument.getAttribute(n, "left"));
			ModelTable right = byKey.get(XmlDocument.getAttribute(n, "right"));
			if (left == null || right == null) {
				continue;
			}
			JoinCondition join = new JoinCondition(byKey, left, XmlDocument.getAttribute(n, "leftcolumn"), right,
					XmlDocument.getAttribute(n, "rightcolumn"));
			join.leftFormat = XmlDocument.getAttribute(n, "leftformat");
			join.rightFormat = XmlDocument.getAttribute(n, "rightformat");
			join.joinType = XmlDocument.getAttribute(n, "jointype");
			this.joins.add(join);
		}
		list = XmlDocument.getChildElements(modelXml.selectNode("/smsg/item/udgmappings"), "mapping");
		for (int i = 0; i < list.size(); i++) {
			UdgMapping m = new UdgMapping();
			m.tableCode = XmlDocument.getAttribute(list.get(i), "tablecode");
			m.columns = new ArrayList<String>(Arrays.asList(XmlDocument.getAttribute(list.get(i), "columns").split(";")));
			this.mappings.add(m);
		}
		Node prefix = modelXml.selectNode("/smsg/item/prefixsql");
		this.prefixSql = prefix != null ? XmlDocument.getNodeText(prefix) : null;
	}

	/**
	 * Makes this model a copy of source: new tables (with a fresh search state) and new joins
	 * between them, so the source is never changed through the copy.
	 */
	public void copyFrom(CubeModel source)
	{
		this.updateDate = source.updateDate;
		this.sqlSyntax = source.sqlSyntax;
		this.prefixSql = source.prefixSql;
		this.mappings = source.mappings;
		this.tables = new ArrayList<ModelTable>();
		this.joins = new ArrayList<JoinCondition>();
		Map<String, ModelTable> byKey = new HashMap<String, ModelTable>();
		for (int i = 0; i < source.tables.size(); i++) {
			ModelTable s = source.tables.get(i);
			ModelTable t = new ModelTable();
			t.uid = s.uid;
			t.code = s.code;
			t.key = s.key;
			t.name = s.name;
			t.tableName = s.tableName;
			t.alias = s.alias;
			t.aliasKey = s.aliasKey;
			t.tableAlias = s.tableAlias;
			t.instance = s.instance;
			t.sourceType = s.sourceType;
			t.subQuery = s.subQuery;
			t.path = s.path;
			t.pathRoot = s.pathRoot;
			t.pathFolder = s.pathFolder;
			t.pathName = s.pathName;
			this.tables.add(t);
			byKey.put(t.getKey(), t);
		}
		for (int i = 0; i < source.joins.size(); i++) {
			JoinCondition s = source.joins.get(i);
			JoinCondition j = new JoinCondition(byKey, byKey.get(s.left.getKey()), s.leftColumn, byKey.get(s.right.getKey()), s.rightColumn);
			j.leftFormat = s.leftFormat;
			j.rightFormat = s.rightFormat;
			j.joinType = s.joinType;
			this.joins.add(j);
		}
	}

	public List<ModelTable> getTables()
	{
		return tables;
	}

	public List<JoinCondition> getJoins()
	{
		return joins;
	}

	/** The user-defined-group mappings of the model's tables. */
	public List<UdgMapping> fieldMappings()
	{
		return mappings;
	}

	/**
	 * The highest number used in the aliases of the model's tables (e.g. 12 for "n12"), so new
	 * aliases do not repeat one; withInstances also counts the table instance numbers.
	 */
	public int getMaxIndex(boolean withInstances)
	{
		int max = 0;
		for (int i = 0; i < tables.size(); i++) {
			String digits = tables.get(i).alias == null ? "" : tables.get(i).alias.replaceAll("^\\D+", "");
			max = Math.max(max, NumberParser.toIntOrZero(digits));
			if (withInstances) {
				max = Math.max(max, tables.get(i).instance);
			}
		}
		return max;
	}
}
