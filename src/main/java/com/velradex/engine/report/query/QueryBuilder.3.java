package com.velradex.engine.report.query;

import com.velradex.content.UserContext;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;
import com.velradex.metaobject.ColumnType;
import com.velradex.metaobject.FilterCondition;
import com.velradex.metaobject.FilterItem;
import com.velradex.report.pivot.PivotQuery;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import net.sf.json.JSONObject;
import org.w3c.dom.Node;

public class QueryBuilder {

	public static final int DEFAULT_LEVEL = 4;

	private Map<String, ColumnType> columnTypes;
	private Map<String, ColumnType> columnTableMap;
	private int dbType2;
	private List<JSONObject> jsonFilters;
	private XmlDocument xmlDocument;
	private int position;
	public String name;
	public int kind = 0;
	public Node filterNode;
	public Node documentNode;
	public int mode = 0;
	public String sqlText = null;
	public QueryFragment leftFragment = null;
	public QueryFragment rightFragment = null;
	private List<FilterCondition> columnItems = null;
	private List<FilterCondition> sheetHavingFilters = null;
	private List<FilterCondition> andFilters = null;
	private List<FilterCondition> dashboardHavingConditions = null;
	private List<List<FilterCondition>> groupConditions = null;
	private List<FilterCondition> aggregates = null;
	private List<FilterCondition> extraItems = null;
	private List<FilterItem> columnList = null;

	private static final int MAX_FILTER_DEPTH = 6;

	private void applyFilterConditions(Connection connection, UserContext user,
			PivotQuery query) throws Exception {
		if (this.aggregates != null) {
			String[] filterResult = buildFilterClauses(connection, user, aggregates, null);
			if (filterResult[0] != null && !"".equals(filterResult[0])) {
				if (query.whereClause != null && !"".equals(query.whereClause)) {
					query.whereClause = query.whereClause + " AND " + filterResult[0];
				} else {
					query.whereClause = filterResult[0];
				}
			}

			if (filterResult[1] != null && !"".equals(filterResult[1])) {
				if (query.havingClause != null && !"".equals(query.havingClause)) {
					query.havingClause = query.havingClause + " AND " + filterResult[1];
				} else {
					query.havingClause = filterResult[1];
				}
			}
		}

		JSONObject promptFilter = new JSONObject();
		buildMongoFilter(connection, user,
				XmlDocument.selectNode(this.filterNode, "Sheet/PromptFilter"), promptFilter);
		addJsonFilter(promptFilter);

		Node filterNode = XmlDocument.selectNode(this.filterNode, "Sheet/Filter");
		JSONObject mongoFilter = new JSONObject();
		buildMongoFilter(connection, user, filterNode,
				mongoFilter);
		addJsonFilter(mongoFilter);

		String sqlFilter = buildConditions(connection, user,
				XmlDocument.selectNode(this.filterNode, "Sheet/DashboardFilter"));
		if (sqlFilter != null && !"".equals(sqlFilter)) {
			if (query.whereClause != null && !"".equals(query.whereClause))
				query.whereClause += " AND " + sqlFilter;
			else
				query.whereClause = sqlFilter;
		}
	}

	private void addJsonFilter(JSONObject filter) {
		if (!filter.isEmpty() && !filter.isNullObject())
			this.jsonFilters.add(filter);
	}

	private void loadFilters(Connection connection, UserContext user,
			Set<String> columnIds) throws Exception {
		Node dfilterNode = this.xmlDocument.getNode("/smsg/item/dfilter");

		Node auxFilterNode = XmlDocument.selectNode(this.filterNode, "Sheet/AuxFilter");
		if ((auxFilterNode != null) && (auxFilterNode.hasChildNodes())) {
			this.aggregates = readFilterNodes(connection, user,
					auxFilterNode);
		}
		Node promptFilterNode = XmlDocument.selectNode(this.filterNode, "Sheet/PromptFilter");
		if (promptFilterNode != null) {
			this.extraItems = parseFilterNodes(connection, user,
					promptFilterNode);
		}
		Node sheetFilterNode = XmlDocument.selectNode(this.filterNode, "Sheet/Filter");
		if (sheetFilterNode != null) {
			this.columnItems = parseFilterNodes(connection, user,
					sheetFilterNode);
		}
		Node sheetHavingNode = XmlDocument.selectNode(this.filterNode, "Sheet/HavingFilter");
		if (sheetHavingNode != null) {
			this.sheetHavingFilters = parseFilterNodes(connection, user,
					sheetHavingNode);
		}

		if (dfilterNode != null) {
			Node andFilterNode = XmlDocument.getChild(dfilterNode, "Filter");
			if (andFilterNode != null) {
				this.andFilters = parseFilterNodes(connection, user,
						andFilterNode);
			}
			Node havingFilterNode = XmlDocument.getChild(dfilterNode, "HavingFilter");
			if (havingFilterNode != null)
				this.dashboardHavingConditions = parseFilterNodes(
						connection, user, havingFilterNode);
		}
	}

	private void applyAllFilters(Connection connection, UserContext user,
			PivotQuery query, boolean filterPrompt, Set<String> columnIds)
			throws Exception {
		Node auxFilterNode = null;

		auxFilterNode = XmlDocument.selectNode(this.filterNode, "Sheet/AuxFilter");
		if ((auxFilterNode != null) && (auxFilterNode.hasChildNodes())) {
			String[] filterResult = buildFilterClauses(connection, user,
					this.aggregates, columnIds);
			if (filterResult[0] != null && !"".equals(filterResult[0])) {
				if (query.whereClause != null && !"".equals(query.whereClause)) {
					query.whereClause = "(" + query.whereClause + ") AND (" + filterResult[0]
							+ ")";
				} else {
					query.whereClause = filterResult[0];
				}
			}

			if (filterResult[1] != null && !"".equals(filterResult[1])) {
				if (query.havingClause != null && !"".equals(query.havingClause)) {
					query.havingClause = "(" + query.havingClause + ") AND ("
							+ filterResult[1] + ")";
				} else {
					query.havingClause = filterResult[1];
				}
			}

			if (this.groupConditions.size() > 0) {
				for (int i = 0; i < this.groupConditions.size(); ++i) {
					String groupFilter = buildSqlWhere(connection, user,
							this.groupConditions.get(i));
					if (groupFilter != null && !"".equals(groupFilter)) {
						if (query.whereClause != null && !"".equals(query.whereClause)) {
							query.whereClause = "(" + query.whereClause + ") AND ("
									+ groupFilter + ")";
						} else {
							query.whereClause = groupFilter;
						}
					}
				}
			}

			if (this.columnList.size() > 0) {
				for (int i = 0; i < this.columnList.size(); ++i) {
					FilterItem colItem = this.columnList
							.get(i);
					String colFilter = colItem.filterExpression;
					List subItems = colItem.children;
					for (int j = 0; j < subItems.size(); ++j) {
						FilterItem subItem = (FilterItem) subItems
								.get(j);

						subItem.state = 0;
						String selectExpr = buildSelectPart(connection,
								user, subItems, null, filterPrompt,
								subItem, false, null, query, null,
								false, false).getExpression();
						if (!"".equals(colFilter))
							colFilter = NumberParser.replace(colFilter,
									subItem.getName(false), selectExpr);
					}

					if (colFilter != null && !"".equals(colFilter)) {
						if (query.whereClause != null && !"".equals(query.whereClause)) {
							query.whereClause = "(" + query.whereClause + ") AND ("
									+ colFilter + ")";
						} else {
							query.whereClause = colFilter;
						}
					}
				}
			}
		}

		if (query.whereFilterNode != null) {
			String leftWhere = buildSqlWhere(connection, user,
					parseFilterNodes(connection, user, query.whereFilterNode));
			if (leftWhere != null && !"".equals(leftWhere)) {
				if (query.whereClause != null && !"".equals(query.whereClause))
					query.whereClause = "(" + query.whereClause + ") AND ("
							+ leftWhere + ")";
				else
					query.whereClause = leftWhere;
			}
		}

		if (query.havingFilterNode != null) {
			String rightWhere = buildSqlWhere(connection, user,
					parseFilterNodes(connection, user, query.havingFilterNode));
			if (rightWhere != null && !"".equals(rightWhere)) {
				if (query.havingClause != null && !"".equals(query.havingClause))
					query.havingClause = "(" + query.havingClause + ") AND ("
							+ rightWhere + ")";
				else
					query.havingClause = rightWhere;
			}
		}

		String extraWhere = buildSqlWhere(connection, user, this.extraItems);
		if (extraWhere != null && !"".equals(extraWhere)) {
			if (query.whereClause != null && !"".equals(query.whereClause))
				query.whereClause = "(" + query.whereClause + ") AND ("
						+ extraWhere + ")";
			else
				query.whereClause = extraWhere;
		}

		String andWhere = buildSqlWhere(connection, user, this.andFilters);
		if (andWhere != null && !"".equals(andWhere)) {
			if (query.whereClause != null && !"".equals(query.whereClause))
				query.whereClause = "(" + query.whereClause + ") AND (" + andWhere
						+ ")";
			else
				query.whereClause = andWhere;
		}

		String columnWhere = buildSqlWhere(connection, user, this.columnItems);
		if (columnWhere != null && !"".equals(columnWhere)) {
			if (query.whereClause != null && !"".equals(query.whereClause))
				query.whereClause = "(" + query.whereClause + ") AND ("
						+ columnWhere + ")";
			else
				query.whereClause = columnWhere;
		}

		String dashboardWhere = buildSqlWhere(connection, user,
				this.dashboardHavingConditions);
		if (dashboardWhere != null && !"".equals(dashboardWhere)) {
			if (query.havingClause != null && !"".equals(query.havingClause))
				query.havingClause = "(" + query.havingClause + ") AND ("
						+ dashboardWhere + ")";
			else
				query.havingClause = dashboardWhere;
		}

		String sheetHavingWhere = buildSqlWhere(connection, user,
				this.sheetHavingFilters);
		if (sheetHavingWhere != null && !"".equals(sheetHavingWhere)) {
			if (query.havingClause != null && !"".equals(query.havingClause))
				query.havingClause = "(" + query.havingClause + ") AND ("
						+ sheetHavingWhere + ")";
			else
				query.havingClause = sheetHavingWhere;
		}

		String sqlFilter = buildConditions(connection, user,
				XmlDocument.selectNode(this.filterNode, "Sheet/DashboardFilter"));
		if (sqlFilter != null && !"".equals(sqlFilter)) {
			if (query.whereClause != null && !"".equals(query.whereClause))
				query.whereClause += " AND " + sqlFilter;
			else
				query.whereClause = sqlFilter;
		}
	}

	private Properties buildColumnProperties(Connection connection, UserContext user,
			FilterItem item) {
		Properties fieldProps = new Properties();

		String columnExpr = "";
		String columnValue = item.getName(false);

		// identifier quote characters for the current database type
		String[] connStrings = quoteChars(this.dbType2);

		switch (item.valueType) {
		case 11: {
			String baseTable = item.path;
			if (item.sourceIds.size() > 0) {
				String v2 = item.sourceIds.get(0);
				String fieldVal;
				if (this.mode == 2) {
					fieldVal = item.aliases.get(0);
				} else {
					fieldVal = item.columnNames.get(0);
				}
				if ((baseTable != null) && (!("".equals(baseTable)))) {
					if ((v2.indexOf("#") > -1) ? v2.substring(0, v2.lastIndexOf("#")).equals(item.tableId) : v2.equals(item.tableId)) {
						this.resolveCell(connection, user, v2, "", baseTable, 0, connStrings);
						fieldVal = baseTable.substring(baseTable.lastIndexOf("/") + 1);
					} else {
						this.resolveCell(connection, user, v2, "", v2, 0, connStrings);
						fieldVal = v2;
					}
				}
				String columnRef;
				if (this.mode == 2) {
					propagateItem(item);
					columnRef = "t__t1_." + connStrings[0] + fieldVal + connStrings[1];
				} else {
					ColumnType dataInfo = resolveCell(connection, user, v2, item.dataSource, item.columnNames.get(0),
							item.dataTypes.get(0).intValue(), connStrings);
					columnRef = dataInfo.tableAlias + "." + fieldVal;
				}
				columnExpr = columnRef;
			}
			break;
		}
		case 17: {
			columnExpr = item.formula;
			for (int i = 0; i < item.sourceIds.size(); ++i) {
				String v2 = item.sourceIds.get(i);
				String fieldName = null;
				fieldName = item.columnNames.get(i);
				ColumnType dataInfo = resolveCell(connection, user, v2, item.dataSource, item.columnNames.get(i),
						item.dataTypes.get(i).intValue(), connStrings);
				String fieldVal = dataInfo.tableAlias + "." + fieldName;
				if (!("".equals(columnExpr)))
					columnExpr = NumberParser.replace(columnExpr, item.children.get(i).getName(false), fieldVal);
			}
			break;
		}
		case 22:
		case 71: {
			String leftExpr = "";

			String rightExpr = replaceDateMacros(item.dateExpression, this.dbType2);
			if (item.valueType == 71)
				item.resultType = 4;
			for (int i = 0; i < item.children.size(); ++i) {
				FilterItem operItem = item.children.get(i);
				String v2 = operItem.columnNames.get(0);
				String fieldName = operItem.sourceIds.get(0);
				String fieldVal = null;
				ColumnType dataInfo = resolveCell(connection, user, fieldName, operItem.dataSource,
						operItem.columnNames.get(0), operItem.dataTypes.get(0).intValue(),
						connStrings);
				fieldVal = dataInfo.tableAlias + "." + v2;

				if (item.resultType == 1) {
					leftExpr = rightExpr;
					rightExpr = NumberParser.replace(leftExpr, item.children.get(i).getName(false), fieldVal);
					columnExpr = rightExpr;
				} else if (item.resultType == 2) {
					columnExpr = fieldVal;
					break;
				}
				if (item.resultType == 4) {
					columnExpr = fieldVal;
					break;
				}
				if (item.resultType != 5)
					continue;
				columnExpr = fieldVal;
				break;
			}
			break;
		}
		case 23: {
			String leftExpr = "";
			for (int i = 0; i < item.children.size(); ++i) {
				FilterItem operItem = item.children.get(i);
				for (int j = 0; j < operItem.sourceIds.size(); ++j) {
					String v2 = operItem.sourceIds.get(j);
					String fieldName = null;
					fieldName = operItem.columnNames.get(j);
					ColumnType dataInfo = resolveCell(connection, user, v2, operItem.dataSource,
							operItem.columnNames.get(j), operItem.dataTypes.get(j).intValue(),
							connStrings);
					String fieldVal = dataInfo.tableName + "." + fieldName;
					if (!("".equals(operItem.formula))) {
						leftExpr = operItem.formula;
						columnExpr = NumberParser.replace(leftExpr, operItem.children.get(j).getName(false), fieldVal);
						operItem.formula = leftExpr;
					} else {
						columnExpr = fieldVal;
					}
				}
			}
			break;
		}
		}

		fieldProps.put("columnfieldid", columnExpr);
		fieldProps.put("columnfieldname", columnValue);

		return fieldProps;
	}
}
