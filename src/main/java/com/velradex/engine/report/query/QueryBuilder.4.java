package com.velradex.engine.report.query;

import com.velradex.content.UserContext;
import com.velradex.metaobject.ColumnType;
import com.velradex.metaobject.ConstantParam;
import com.velradex.pivot.ExecuteParams;
import com.velradex.report.execution.ExecutionContext;
import com.velradex.util.NumberParser;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.sf.json.JSONObject;
import org.w3c.dom.Node;

public class QueryBuilder {
    public static final int MODE_NONE = 0;
    public static final int MODE_THREE = 3;
    public static final int BASE_TYPE = 4;

    public String cubeName;
    public String cacheKey;
    public String cubeSql;
    private String alias;
    public String sourceName = null;

    public boolean dirty = false;
    public int mode = 0;
    public int status = 0;
    private int queryIndex;
    private List<JoinCondition> joinEdges;
    private Map<String, ColumnType> columnTypes;
    private Map<String, ColumnType> codeJoins;
    private Map<String, ColumnType> columnTableMap;
    private Map<String, ColumnType> columnMap;
    private List<ColumnType> tables;
    public List<Integer> codeColumnIndexes;
    public List<Integer> columnIndexes;

    public String latKey;
    public String columnDimension;

    public Node reportNode;
    public Node queryNode;

    public ReportFilter primaryFilter = null;
    public ReportFilter secondaryFilter = null;
    public ExecutionContext executionContext = null;
    private QueryContext queryContext = null;

    public Map<String, ConstantParam> constants = new HashMap<>();

    private String aliasKeyword = " AS ";
    private boolean useAliases = true;
    private int dbType2;

    public List<com.velradex.report.pivot.PivotQuery> dimensions;

    private JSONObject jsonFilter;
    private List<JSONObject> jsonFilters;
    private com.velradex.util.XmlDocument document;

    private List<com.velradex.metaobject.FilterCondition> columnItems = null;
    private List<com.velradex.metaobject.FilterCondition> dashboardHavingConditions = null;
    private List<List<com.velradex.metaobject.FilterCondition>> groupConditions = null;

    private List<com.velradex.metaobject.FilterCondition> aggregates = null;
    private List<com.velradex.metaobject.FilterCondition> extraItems = null;
    private List<com.velradex.metaobject.FilterItem> columnList = null;

    private static final int DEFAULT_DEPTH = 2;
    private final int startIndex = 0;
    private final int MAX_DEPTH = DEFAULT_DEPTH + 1;
    private final int LEVEL_FOUR = MAX_DEPTH + 1;

    /**
     * One select-list entry: SQL expression, the alias used to refer to it, an optional extra
     * alias list and the output columns it adds.
     */
    public class Condition {
        public int position = -1;
        private String expression = null;
        private String alias = null;
        private String description = null;
        public List<ColumnDef> columns;
        public boolean aggregated = false;
        public boolean alreadyPresent = false;

        public Condition() {
            this.columns = new ArrayList<ColumnDef>();
        }

        public void setExpression(String e) {
            this.expression = e;
        }

        public String getExpression() {
            return this.expression;
        }

        public void setAlias(String a) {
            this.alias = a;
        }

        public String getAlias() {
            return this.alias;
        }


        public void setDescription(String a) {
            this.description = a;
        }

        public String getDescription() {
            return this.description;
        }

        public void addColumn(ColumnDef c) {
            this.columns.add(c);
        }
    }

    /**
     * Builds the select-list entry for one report item, recursing into children, aggregate inputs
     * and lat/long parts. addedConditions deduplicates across the whole query. A hit returns early
     * with alreadyPresent set and position still -1, and some hits carry no expression, so callers
     * must check alreadyPresent before using either. With a null map nothing is ever reported as
     * already present.
     */
    private Condition buildSelectPart(Connection conn,
                                      UserContext userContext, List<com.velradex.metaobject.FilterItem> conditionList,
                                      List<com.velradex.metaobject.FilterItem> orderList,
                                      boolean isSubquery, com.velradex.metaobject.FilterItem item,
                                      boolean buildAggregates,
                                      Map<String, Condition> addedConditions, com.velradex.report.pivot.PivotQuery cubeQuery,
                                      ExecuteParams executeParams, boolean isForDashboard, boolean skipUnselected) {
        String columnExpression;
        Condition condition = new Condition();
        String tableName = null;
        int dim = -1;
        if (cubeQuery != null)
            dim = cubeQuery.columnCount;
        int alias = 5;
        String[] operators = this.quoteChars(this.dbType2);
        // MODE_THREE selects dimensionColumn directly and adds no joins.
        boolean dimensionMode = this.mode == 3;
        boolean skipPart = false;
        com.velradex.metaobject.FilterItem item2;

        // itemType 90 selects one child by selected index. If the index is past the end, the item
        // stands in for itself and emits only an empty string literal.
        if (item.itemType == 90) {
            if (item.children.size() > item.getSelectedIndex()) {
                item2 = item.children.get(item.getSelectedIndex());
            } else {
                item2 = item;
                skipPart = true;
            }
        } else {
            item2 = item;
        }
        // On dashboards an item with displayMode 1 yields an empty literal instead of its column.
        if (isForDashboard) {
            if (item.displayMode == 1) {
                skipPart = true;
            }
        }
        if (item2.itemType == 11 && item2.displayMode != 3) {
            String rootNode = item2.rootTable;
            String keyPath = item2.keyPath;
            String codePath = item2.codePath;
            String sortPath = item2.sortPath;
            List<com.velradex.metaobject.FilterItem.Restriction> list = item2.restrictions;
            // An itemType 11 with no tables outside MODE_THREE yields a Condition with a null
            // expression and no columns.
            if (item2.tables.size() > 0 || dimensionMode == true) {
                if ((item2.tables.size() > 0)) {
                    tableName = item2.tables.get(0);
                }
                String item2KeyColumn = null;
                ColumnType table1 = null;
                ColumnType table2 = null;
                String hierKs = null;
                if (dimensionMode == true) {
                    item2KeyColumn = item2.dimensionColumn;
                } else {
                    item2KeyColumn = item2.columns.get(0);
                    hierKs = item2KeyColumn;
                    // Names containing a space are wrapped in the dialect quote pair from
                    // quoteChars.
                    if ((item2KeyColumn.indexOf(" ") > -1)) {
                        item2KeyColumn = operators[0] + item2KeyColumn + operators[1];
                    }
                }

                String aggregation = item2.aggregation;
                // Aggregates apply only to non-range items and only while building aggregates. An
                // empty aggregation string counts as none.
                if (aggregation != null && !"".equals(aggregation) && buildAggregates && item2.rangeType == 0) {
                    if (aggregation.equals("COUNT_DISTINCT")) {
                        columnExpression = "COUNT(DISTINCT [" + item2.getKey(false) + "])";
                    } else {
                        columnExpression = aggregation + "([" + item2.getKey(false) + "])";
                    }

                    // Deduplicate
                    if (addedConditions != null && addedConditions.containsKey(
                            item2.id + "_" + aggregation))
                    {
                        condition.alreadyPresent = true;
                        return condition;
                    }
                    if (addedConditions != null) {
                        addedConditions.put(item2.id + "_" + aggregation, condition);
                    }

                    List<com.velradex.metaobject.FilterItem> items = new ArrayList<com.velradex.metaobject.FilterItem>();
                    items.add(item2);
                    for (int i = 0; i < items.size(); i++) {
                        com.velradex.metaobject.FilterItem it = items.get(i);
                        // The item is changed in place. Resetting displayMode keeps the recursive
                        // call from skipping it as a dashboard item and from routing an itemType
                        // 11 into the displayMode 3 measure branch.
                        it.displayMode = 0;
                        // Recursing on item2 itself with buildAggregates false sends it to the
                        // plain column branch below. With true it would land back in this
                        // aggregate branch.
                        Condition childCondition = buildSelectPart(conn, userContext,
                                items, orderList, isSubquery, it, false,
                                addedConditions, cubeQuery, executeParams, isForDashboard,
                                skipUnselected);
                        String text = childCondition.getExpression();
                        if (!"".equals(columnExpression)) {
                            String src = columnExpression;
                            String t = item2.getKey(false);
                            if (mode != MODE_THREE) {
                                columnExpression = NumberParser.replacePlaceholder(src, t, text);
                                if (columnExpression.indexOf("[field]") > -1) {
                                    columnExpression = NumberParser.replacePlaceholder(columnExpression, "field", text);
                                }
                            }
                        }
                        if (item2.aggregateFlag.equals("T"))
                            cubeQuery.hasAggregate = true;
                    } // for

                    condition.setExpression(columnExpression);
                    condition.setAlias(columnExpression);
                    condition.aggregated = true;
                    // The aggregate column goes on cubeQuery.columns, not on the Condition's own
                    // column list.
                    if (buildAggregates) {
                        cubeQuery.columns.add(new ColumnDef(item2.id, item2.dataType));
                        dim++;
                    } // if

                } else {
                    boolean existingJoin = false;

                    if (item2.rangeType == 0 &&
                            keyPath != null &&
                            !"".equals(keyPath)) {
                        int cubeLevel = item2.getLevel();
                        if (buildAggregates == true && conditionList.size() == 1 && columnTypes.size() == 0) {
                            tableName = rootNode;
                            if (!columnTableMap.containsKey(rootNode + "#0")) {
                            }
                        }
                        if (tableName != null && tableName.equals(item2.rootTable)) {
                            table1 = this.findOrAddItem(conn, userContext, rootNode,
                                    "", keyPath, cubeLevel, operators);
                            table2 = table1;
                            existingJoin = true;
                            if (hierKs != null &&
                                    !hierKs.equals("") &&
                                    !keyPath.equals(codePath)) {
                                String tmp = keyPath.substring(keyPath.lastIndexOf("/") + 1);
                                String hierK2 = codePath.substring(codePath.lastIndexOf("/") + 1);
                                // Swaps to the key column when the configured column is the code
                                // column of the same table. Example: keyPath "x/y/id", codePath
                                // "x/y/code", column "code" gives key column "id".
                                if (!hierKs.equals(tmp) && hierK2.equals(hierKs)) {
                                    item2KeyColumn = tmp;
                                    if ((item2KeyColumn.indexOf(" ") > -1)) {
                                        item2KeyColumn = operators[0] + item2KeyColumn + operators[1];
                                    }
                                }
                            }
                        } else if (dimensionMode == false) {
                            table1 = this.findOrAddItem(conn, userContext, tableName, "", null, cubeLevel, operators);
                            // Example: with 3 tables already present the joined table gets level
                            // 8.
                            cubeLevel = this.tables.size() + alias++;
                            table2 = this.findOrAddItem(conn, userContext, item2.rootTable, "", null, cubeLevel, operators);
                            String q = keyPath.substring(keyPath.lastIndexOf("/") + 1);
                            JoinCondition joinCondition = new JoinCondition(this.columnTableMap, table1, item2KeyColumn, table2, q);
                            // A join edge is added only when both sides resolved a column. Join
                            // types other than 1 and 2 keep JoinCondition's default.
                            if (joinCondition.leftColumn != null && joinCondition.rightColumn != null) {
                                switch (item2.joinType) {
                                    case 1:
                                        joinCondition.joinType = "left outer";
                                        break;
                                    case 2:
                                        joinCondition.joinType = "right outer";
                                        break;
                                }
                                this.joinEdges.add(joinCondition);
                            }
                        }
                    } else {
                        if (isSubquery == false && dimensionMode == false && skipPart == false) {
                            table1 = this.findOrAddItem(conn, userContext, tableName, item2.tablePrefix, item2.columns.get(0), item2.levels.get(0).intValue(), operators);
                        }
                    }
                    String hierVal3 = null;
                    if (skipPart == true) {
                        columnExpression = "''";
                    } else {
                        // Subqueries and MODE_THREE select from the fixed alias t__t1_ instead of
                        // a joined table alias.
                        if (!isSubquery && dimensionMode != true) {
                            columnExpression = table1.alias + "." + item2KeyColumn;
                        } else {
                            columnExpression = "t__t1_." + operators[0] + item2KeyColumn + operators[1];
                        }
                        int type = this.typeCode(item2.dataType);
                        // Type codes 3, 4 and 5 get formatDateColumn, and only in the aggregate
                        // pass.
                        if (buildAggregates &&
                                (type == 3 ||
                                        type == 4 ||
                                        type == 5)) {
                            columnExpression = this.formatDateColumn(columnExpression, type, this.dbType2);
                        }
                    } // if..else
                    String h = columnExpression;

                    // Plain columns are deduplicated by their SQL text. A repeat is reused when
                    // not building aggregates. Otherwise it is emitted again under an alias of "c"
                    // plus the id without hyphens, e.g. id "a-b-c" gives "t1.name AS cabc".
                    if (addedConditions != null && addedConditions.containsKey(columnExpression)) {
                        if (!buildAggregates || addedConditions.containsKey(columnExpression + "_c" + item2.id)) {
                            condition.alreadyPresent = true;
                            condition.setExpression(columnExpression);
                            condition.setDescription(hierVal3);
                            condition.setAlias(h);
                            return condition;
                        } else {
                            hierVal3 = "c" + item2.id.replaceAll("-", "");
                            columnExpression += " AS " + hierVal3;
                        }
                    }
                    if (addedConditions != null) {
                        addedConditions.put(columnExpression, condition);
                    }

                    boolean idColumnAdded = false;
                    boolean orderColumnAdded = false;
                    String columnExpressionWithId = columnExpression;
                    // code and sort columns
                    if (item2.rangeType == 0 && buildAggregates && codePath != null &&
                            !"".equals(codePath)) {
                        String t = codePath.substring(codePath.lastIndexOf("/") + 1);
                        if (list != null && list.size() > 0) {
                            // Restrictions are retargeted to the joined table, which is then
                            // marked restricted.
                            for (int i = 0; i < list.size(); i++) {
                                list.get(i).tableName = table2.tableName;
                            }
                            table2.restricted = true;
                            table2.restrictions = list;
                        }
                        if ((t.indexOf(" ") > -1)) {
                            t = operators[0] + t + operators[1];
                        }
                        // On a same-table join the code column can equal the key column, so it is
                        // not selected twice.
                        if (!(existingJoin == true && t.equals(item2KeyColumn))) {
                            columnExpressionWithId += ", " + table2.alias + "." + t;
                            h += ", " + table2.alias + "." + t;
                            if (hierVal3 != null)
                                hierVal3 += ", " + table2.alias + "." + t;
                            table2.codeDimension = item2.dimensions.get(0);
                            table2.codePath = keyPath;
                            table1.codeDimension = table2.codeDimension;
                            table1.codePath = keyPath;
                            this.codeJoins.put(table2.key, table2);
                            idColumnAdded = true;
                        } // if
                        if (sortPath != null && !sortPath.equals("")) {
                            String t1 = sortPath.substring(sortPath.lastIndexOf("/") + 1);
                            if (!(existingJoin == true && t1.equals(item2KeyColumn))) {
                                columnExpressionWithId += ", " + table2.alias + "." + t1;
                                h += ", " + table2.alias + "." + t1;
                                if (hierVal3 != null)
                                    hierVal3 += ", " + table2.alias + "." + t1;
                                table2.sortDimension = item2.dimensions.get(0);
                                table2.sortPath = sortPath;
                                table1.sortDimension = table2.sortDimension;
                                table1.sortPath = sortPath;
                                this.columnMap.put(table2.key, table2);
                                orderColumnAdded = true;
                            }
                        }
                    }

                    condition.setExpression(columnExpressionWithId);
                    condition.setDescription(hierVal3);
                    condition.setAlias(h);

                    // Named after the outer item, not item2, so for an itemType 90 selector the
                    // column keeps the selector's id whichever child is chosen.
                    condition.addColumn(new ColumnDef(item.id, item2.dataType));
                    dim++;

                    if (idColumnAdded == true) {
                        condition.addColumn(new ColumnDef(item.id + "_code", null));
                        this.codeColumnIndexes.add(Integer.valueOf(dim));
                        dim++;
                    }

                    if (orderColumnAdded == true) {
                        condition.addColumn(new ColumnDef(item.id + "_sort", null));
                        this.columnIndexes.add(Integer.valueOf(dim));
                        dim++;
                    }

                    // Range filter
                    if (item2.rangeType != 0) {
                        if (executeParams != null && executeParams.rangeMode == 1) {
                            String newWhatClause = null;
                            if ((item2.rangeType == 2) && !Double.isNaN(executeParams.valueFrom) &&
                                    !Double.isNaN(executeParams.valueTo)) {
                                // min/max make the bound order irrelevant. From 10 to 2 gives "(h
                                // >= 2.0 AND h <= 10.0)". Both bounds must be non-NaN, otherwise
                                // no filter is added.
                                newWhatClause = "(" + h + " >= " +
                                        Math.min(executeParams.valueFrom, executeParams.valueTo) + " AND " +
                                        h + " <= " +
                                        Math.max(executeParams.valueFrom, executeParams.valueTo) + ")";
                            } else if ((item2.rangeType == 1) && !Double.isNaN(executeParams.rangeFrom) &&
                                    !Double.isNaN(executeParams.rangeTo)) {
                                newWhatClause = "(" + h + " >= " +
                                        Math.min(executeParams.rangeFrom, executeParams.rangeTo) + " AND " +
                                        h + " <= " +
                                        Math.max(executeParams.rangeFrom, executeParams.rangeTo) + ")";
                            }
                            if (newWhatClause != null) {
                                if (cubeQuery.whereClause != null &&
                                        !cubeQuery.whereClause.equals("")) {
                                    // Extra range filters are ANDed onto any WHERE text already on
                                    // the query.
                                    cubeQuery.whereClause = cubeQuery.whereClause + " AND " + newWhatClause;
                                } else {
                                    cubeQuery.whereClause = newWhatClause;
                                }
                            }
                        }
                    }
                } // if
            } // if
        } else if (item2.itemType == 22 || item2.itemType == 71) {
            columnExpression = "";
            String time = replaceDateMacros(item2.expression, this.dbType2);
            if (item2.kind.equals("GroupField"))
                item2.groupMode = 4;
            if (item2.groupMode != 3) {
                if (item2.groupMode == 1) {
                    columnExpression = time;
                } else if (item2.groupMode == 6) {
                    // A null constant becomes the empty literal ''.
                    columnExpression = "'" + (item2.constantValue == null ? "" : item2.constantValue) + "'";
                }
                String c3 = columnExpression;
                String databaseType = item.id;
                String id1 = item2.dataType;
                for (int i = 0; i < item2.children.size(); i++) {
                    com.velradex.metaobject.FilterItem child = item2.children.get(i);
                    Condition numChildCondition = null;
                    if (item2.groupMode == 1) {
                        // In groupMode 1 every child must contribute to the expression, so
                        // children are built without the dedup map and are never dropped as
                        // already present.
                        numChildCondition = this.buildSelectPart(conn, userContext, item2.children, orderList, isSubquery, child, false, null, cubeQuery, executeParams, isForDashboard, skipUnselected);
                    } else {
                        numChildCondition = this.buildSelectPart(conn, userContext, item2.children, orderList, isSubquery, child, false, addedConditions, cubeQuery, executeParams, isForDashboard, skipUnselected);
                    }

                    // Only reachable when the child was deduplicated, which needs a non-null
                    // addedConditions, so the lookup cannot see a null map.
                    if (numChildCondition.alreadyPresent) {
                        String aliasName = "c" + item2.id.replaceAll("-", "");
                        String cKey = numChildCondition.getExpression() + " AS " + aliasName;
                        if (!addedConditions.containsKey(cKey)) {
                            // update condition
                            numChildCondition.setExpression(cKey);
                            numChildCondition.setDescription(aliasName);
                            numChildCondition.alreadyPresent = false;
                        }

                        continue;
                    }

                    // get expression and alias
                    String colExp = numChildCondition.getExpression();
                    String colAlias = numChildCondition.getAlias();

                    // Mode 1 keeps substituting every child. Modes 2, 4, 5 and 6 take the first
                    // child that is not already present and stop.
                    if (item2.groupMode == 1) {
                        columnExpression = NumberParser.replacePlaceholder(columnExpression, item2.children.get(i).getKey(false), colExp);
                        c3 = columnExpression;
                    } else if (item2.groupMode == 2) {
                        columnExpression = colExp;
                        c3 = colAlias;
                        break;
                    } else if (item2.groupMode == 4) {
                        columnExpression = colExp;
                        c3 = colAlias;
                        databaseType = child.id;
                        id1 = child.dataType;
                        break;
                    } else if (item2.groupMode == 5) {
                        columnExpression = colExp;
                        c3 = colAlias;
                        break;
                    } else if (item2.groupMode == 6) {
                        columnExpression = colExp;
                        c3 = colAlias;
                        break;
                    }
                }
                condition.setExpression(columnExpression);
                condition.setAlias(c3);
                condition.addColumn(new ColumnDef(databaseType, id1));
            } else {
                // latitude / longitude pair
                String lvalue = "";
                String lng = "";
                if (item2.latitudeItem != null && item2.longitudeItem != null) {
                    // Registers ZOOMLEVEL as numeric 10, replacing any constant of that name.
                    ConstantParam cp = new ConstantParam(2, "ZOOMLEVEL");
                    cp.setValue("10");
                    cp.setType("numeric");
                    this.constants.put(cp.getName(), cp);

                    Condition numChildCondition = this.buildSelectPart(conn, userContext, item2.children, orderList, isSubquery, item2.latitudeItem, false, addedConditions, cubeQuery, executeParams, isForDashboard, skipUnselected);
                    if (!numChildCondition.alreadyPresent) {
                        lvalue = numChildCondition.getExpression();
                        lng = numChildCondition.getAlias();
                        condition.addColumn(new ColumnDef(item2.id + "_lat", item2.dataType));

                    }
                    // latKey and columnDimension are set even when the child was already present
                    // and added no column.
                    this.latKey = item2.id + "_lat";
                    numChildCondition = this.buildSelectPart(conn, userContext, item2.children, orderList, isSubquery, item2.longitudeItem, false, addedConditions, cubeQuery, executeParams, isForDashboard, skipUnselected);
                    if (!numChildCondition.alreadyPresent) {
                        String colExp = numChildCondition.getExpression();
                        lvalue += ",\n\t" + colExp;
                        lng += ",\n\t" + numChildCondition.getAlias();
                        condition.addColumn(new ColumnDef(item2.id + "_lng", item2.dataType));
                    }
                    this.columnDimension = item2.id + "_lng";
                    this.dirty = true;
                }

                // If either coordinate item is null, expression and alias stay empty strings.
                condition.setExpression(lvalue);
                condition.setAlias(lng);
            }
            // Counts one position for the whole group, however many columns it added.
            ++dim;
        } else if (item2.itemType == 17 || (item2.itemType == 11 && item2.displayMode == 3)) {
            String aggFunc = null;

            List<com.velradex.metaobject.FilterItem> measureItems = null;
            int numItem = 0;
            // A Metric with no aggregation gets SUM when numeric and COUNT otherwise. Inside a
            // subquery it stays the bare bracketed key, and "NULL" keys its dedup entry.
            if (item2.kind.equals("Metric")) {
                aggFunc = item2.aggregation;
                if (aggFunc != null) {
                    if (aggFunc.equals("COUNT_DISTINCT")) {
                        columnExpression = "COUNT(DISTINCT [" + item2.getKey(false) + "])";
                    } else {
                        columnExpression = aggFunc + "([" + item2.getKey(false) + "])";
                    }
                } else if (isSubquery == false) {
                    if (isNumericType(item2.dataType) == true) {
                        aggFunc = "SUM";
                        columnExpression = "SUM([" + item2.getKey(false) + "])";
                    } else {
                        aggFunc = "COUNT";
                        columnExpression = "COUNT([" + item2.getKey(false) + "])";
                    }
                } else {
                    aggFunc = "NULL";
                    columnExpression = "[" + item2.getKey(false) + "]";
                }
                numItem = 1;
                measureItems = new ArrayList<com.velradex.metaobject.FilterItem>();
                measureItems.add(item2);
                // Deduplicate
                if (addedConditions != null && addedConditions.containsKey(item2.id + "_" + aggFunc)) {
                    condition.alreadyPresent = true;
                    return condition;
                }
                if (addedConditions != null) {
                    addedConditions.put(item2.id + "_" + aggFunc, condition);
                }
                if (cubeQuery != null)
                    cubeQuery.hasAggregate = true;
            } else {
                columnExpression = item2.formula;
                measureItems = item2.children;
                // Deduplicate
                if (addedConditions != null && addedConditions.containsKey(item2.id)) {
                    Condition existing = addedConditions.get(item2.id);
                    condition.alreadyPresent = true;
                    condition.setExpression(existing.getExpression());
                    condition.setAlias(existing.getAlias());
                    condition.aggregated = existing.aggregated;
                    return condition;
                }
                // Deduplicate
                if (addedConditions != null && buildAggregates) {
                    addedConditions.put(item2.id, condition);
                }
                if (cubeQuery != null)
                    cubeQuery.hasAggregate = true;
            } // if..else
            for (int i = 0; i < measureItems.size(); i++) {
                com.velradex.metaobject.FilterItem child = measureItems.get(i);
                child.displayMode = 0;
                Condition numChildCondition = this.buildSelectPart(conn, userContext, measureItems, orderList, isSubquery, child, false, addedConditions, cubeQuery, executeParams, isForDashboard, skipUnselected);
                String text = numChildCondition.getExpression();
                if (!"".equals(columnExpression)) {
                    String src = columnExpression;
                    String t = null;
                    // A Metric substitutes for its own key. A formula substitutes each child's key
                    // in child order.
                    if (numItem == 1) {
                        t = item2.getKey(false);
                    } else {
                        t = item2.children.get(i).getKey(false);
                    }
                    // Skipped in MODE_THREE, so the bracketed key form stays in the expression.
                    if (mode != MODE_THREE) {
                        columnExpression = NumberParser.replacePlaceholder(src, t, text);
                        if (columnExpression.indexOf("[field]") > -1) {
                            columnExpression = NumberParser.replacePlaceholder(columnExpression, "field", text);
                        }
                    }
                }
                if (numItem == 1) {
                    if (cubeQuery != null) {
                        if (item2.aggregateFlag.equals("T"))
                            cubeQuery.hasAggregate = true;
                    }
                } else {
                    if (cubeQuery != null)
                        cubeQuery.hasAggregate = true;
                } // if..else


            } // for
            condition.setExpression(columnExpression);
            condition.setAlias(columnExpression);
            condition.aggregated = true;
            // Aggregate paths need a non-null cubeQuery here.
            if (buildAggregates) {
                cubeQuery.columns.add(new ColumnDef(item2.id, item2.dataType));
                dim++;
            } // if
        } else if (item2.kind.equals("FormulaMeasure")) {
            String expressions = null;
            String aliases = null;
            int count = 0;
            // Children are built with aggregates on, and repeats are left out. If every child
            // repeats, expression and alias stay null.
            for (int i = 0; i < item2.children.size(); i++) {
                com.velradex.metaobject.FilterItem child = item2.children.get(i);
                Condition childCondition = this.buildSelectPart(conn, userContext, item2.children, orderList, isSubquery, child, true, addedConditions, cubeQuery, executeParams, isForDashboard, skipUnselected);
                if (!childCondition.alreadyPresent) {
                    expressions = count == 0 ? childCondition.getExpression() : expressions + ", \t\n" + childCondition.getExpression();
                    aliases = count == 0 ? childCondition.getAlias() : aliases + ", \t\n" + childCondition.getAlias();
                    for (int j = 0; j < childCondition.columns.size(); j++) {
                        condition.addColumn(childCondition.columns.get(j));
                    }
                    count++;
                }
            }
            condition.setExpression(expressions);
            condition.setAlias(aliases);
            condition.aggregated = true;
        } else if (item2.itemType == 90) {
            columnExpression = "''";
            String alt = columnExpression;
            String newC3 = "";
            // Deduplicate
            if (addedConditions != null && addedConditions.containsKey(columnExpression)) {
                if (!buildAggregates || addedConditions.containsKey(columnExpression + "_c" + item2.id)) {
                    condition.alreadyPresent = true;
                    condition.setExpression(columnExpression);
                    condition.setDescription(newC3);
                    condition.setAlias(alt);

                    return condition;
                }
                // different groupby name but also same expression
                newC3 = "c" + item2.id.replaceAll("-", "");
                columnExpression = columnExpression + " AS " + newC3;
            }
            if (addedConditions != null) {
                addedConditions.put(columnExpression, condition);
            }

            condition.setExpression(columnExpression);
            condition.setDescription(newC3);
            condition.setAlias(alt);

            condition.addColumn(new ColumnDef(item.id, item2.dataType));
        }

        // dim starts at cubeQuery.columnCount, or -1 without a cubeQuery. Example: columnCount 4
        // with key, code and sort columns puts the key at 4, records 5 in codeColumnIndexes and 6
        // in columnIndexes, and leaves position at 7.
        condition.position = dim;
        return condition;
    }
}
