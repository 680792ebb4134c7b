package com.velradex.engine.report.query;

import com.velradex.engine.adhoc.layout.FilterEditLayout;
import com.velradex.engine.adhoc.pivot.PivotData;
import com.velradex.report.pivot.PivotQuery;
import com.velradex.engine.model.Constant;
import com.velradex.engine.model.Criterion;
import com.velradex.metaobject.FilterItem;
import com.velradex.engine.model.IdParser;
import com.velradex.engine.model.TableNode;
import com.velradex.engine.model.UdgMapping;
import com.velradex.util.ErrorResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class QueryBuilder
{
    private static final Logger log = LoggerFactory.getLogger(QueryBuilder.class);
    public static final int BASE_TYPE = 4;
    private Map<String, TableNode> columnTypes;
    private Map<String, TableNode> codeJoins;
    public Map<String, Constant> constants = new HashMap<String, Constant>();
    private String aliasKeyword = " AS ";
    private List<JSONObject> jsonFilters;
    private PivotData deData;
    private int count;
    public String queryName;
    public List<Integer> columnIndexes;
    public int status = 0;
    public String sqlText;
    public Node rootNode;
    public String errorMessage;
    public String warning = null;
    public ColumnRef rowRef = null;
    public ColumnRef columnRef = null;
    public ColumnRef dataRef = null;
    public FilterEditLayout filterEditLayout = null;
    private String dateFormat;
    private ColumnSource columnSource = null;
    private List<JoinCondition> joinEdges;
    private Map<String, TableNode> columnTableMap;
    private List<TableNode> tables;
    private int dbType2;
    private boolean useAliases = true;
    private int indexCounter = 0;
    private List<Criterion> criteria = null;
    private List<Criterion> extraCriteria = null;
    private List<FilterItem> filterItems = null;
    private final int lowerBound = 0;
    private final int upperBound = 3;

    private void buildFromClause(final List<FilterItem> selectedCols, final List<FilterItem> selectedFilters, PivotQuery query) {
        final List<TableNode> cTypes = new ArrayList<>();
        final List<TableNode> codeColumns = new ArrayList<>();
        final String[] quotes = quoteChars(dbType2);
        for (final String code : columnTypes.keySet()) {
            cTypes.add(columnTypes.get(code));
        }
        for (final String code : codeJoins.keySet()) {
            codeColumns.add(codeJoins.get(code));
        }
        String udgCondition = null;
        if (columnSource.fieldMappings().size() > 0) {
            final List<UdgMapping> mapElLookups = new ArrayList<UdgMapping>();
            for (int i = 0; i < cTypes.size(); ++i) {
                final TableNode tq = cTypes.get(i);
                for (int j = 0; j < columnSource.fieldMappings().size(); ++j) {
                    if (tq.code.equals(((UdgMapping) columnSource.fieldMappings().get(j)).tableCode)) {
                        mapElLookups.add((UdgMapping) columnSource.fieldMappings().get(j));
                        break;
                    }
                }
            }
            if (mapElLookups.size() > 0) {
                for (int i = 0; i < mapElLookups.size(); ++i) {
                    String udgName = null;
                    final UdgMapping mapEl = mapElLookups.get(i);
                    for (int k = 0; k < selectedFilters.size(); ++k) {
                        if (selectedFilters.get(k).udgKey != null && selectedFilters.get(k).udgKey.equals(mapElLookups.get(i).tableCode)) {
                            udgName = selectedFilters.get(k).itemName;
                            break;
                        }
                    }
                    if (udgName == null) {
                        QueryBuilder.log.error("error on adhoc query, error while processing query : No UDG Item specified");
                        errorMessage = ErrorResponse.build(deData.server, 402, dateFormat);
                        errorMessage = ErrorResponse.replace(errorMessage, "(UDGTABLE)", mapEl.tableCode);
                        if (errorMessage == null) {
                            errorMessage = "No UDG item in Pivot Editor (" + mapEl.tableCode + ")";
                        }
                        return;
                    }
                    for (int k = 0; k < tables.size(); ++k) {
                        if (tables.get(k).code.equals(mapEl.tableCode) && !columnTypes.containsKey(mapEl.tableCode)) {
                            columnTypes.put(mapEl.tableCode, tables.get(k));
                        }
                    }
                    final long[] udgIds = IdParser.parseIds(udgName);
                    for (int j2 = 0; j2 < mapEl.columns.size(); ++j2) {
                        if (udgCondition == null) {
                            udgCondition = " " + toQualifiedName(mapEl.columns.get(j2)) + "=" + udgIds[j2] + " ";
                        }
                        else {
                            udgCondition = udgCondition + " AND " + toQualifiedName(mapEl.columns.get(j2)) + "=" + udgIds[j2] + " ";
                        }
                    }
                }
            }
        }
        if (cTypes.size() != 1) {
            final Map<String, TableNode> allTables = new HashMap<String, TableNode>();
            final List<TableNode> solos = new ArrayList<TableNode>();
            final List<JoinCondition> joins = new ArrayList<JoinCondition>();
            for (int l = 0; l < cTypes.size(); ++l) {
                JoinCondition joinPath = null;
                final TableNode t1 = cTypes.get(l);
                for (int k2 = 0; k2 < cTypes.size(); ++k2) {
                    final TableNode t2 = cTypes.get(k2);
                    if (!t1.key().equals(t2.key())) {
                        joinPath = findSharedJoin(t1, t2);
                        if (joinPath != null) {
                            break;
                        }
                        continue;
                    }
                }
                if (joinPath == null) {
                    solos.add(t1);
                }
                else if (joinPath != null) {
                    String tbl = joinPath.left.code + "#" + joinPath.left.instance;
                    if (!allTables.containsKey(tbl)) {
                        allTables.put(tbl, joinPath.left);
                    }
                    tbl = joinPath.right.code + "#" + joinPath.right.instance;
                    if (!allTables.containsKey(tbl)) {
                        allTables.put(tbl, joinPath.right);
                    }
                    joins.add(joinPath);
                }
            }
            if (solos.size() > 0) {
                for (int k3 = 0; k3 < solos.size(); ++k3) {
                    final TableNode tb = solos.get(k3);
                    final List<JoinCondition> sls = findJoinPath(tb, tables, cTypes);
                    if (sls != null && sls.size() > 0) {
                        for (int k4 = 0; k4 < sls.size(); ++k4) {
                            joins.add(sls.get(k4));
                            String tbl = sls.get(k4).left.code + "#" + sls.get(k4).left.instance;
                            if (!allTables.containsKey(tbl)) {
                                allTables.put(tbl, sls.get(k4).left);
                            }
                            tbl = sls.get(k4).right.code + "#" + sls.get(k4).right.instance;
                            if (!allTables.containsKey(tbl)) {
                                allTables.put(tbl, sls.get(k4).right);
                            }
                        }
                    }
                    else {
                        final String tbl = tb.code + "#" + tb.instance;
                        if (!allTables.containsKey(tbl)) {
                            allTables.put(tbl, tb);
                        }
                    }
                }
            }
            final Iterator<String> iter = allTables.keySet().iterator();
            final List<TableNode> mTables = new ArrayList<TableNode>();
            while (iter.hasNext()) {
                mTables.add(allTables.get(iter.next()));
            }
            // split the tables into groups that are already connected to each other
            final List<Map<String, TableNode>> groupTables = new ArrayList<Map<String, TableNode>>();
            int joinDepth = 0;
            for (int k5 = 0; mTables.size() > 0 && k5 < 100; ++k5) {
                if (joinDepth == 0) {
                    final Map<String, TableNode> mcTables = new HashMap<String, TableNode>();
                    final TableNode tb2 = mTables.get(joinDepth);
                    mcTables.put(mTables.get(joinDepth).code + "#" + mTables.get(joinDepth).instance, tb2);
                    groupTables.add(mcTables);
                    mTables.remove(tb2);
                    connectTables(allTables, mcTables, mTables, tb2);
                }
                else if (mTables.size() > 0) {
                    final Map<String, TableNode> mcTables = new HashMap<String, TableNode>();
                    final TableNode tb3 = mTables.get(0);
                    mcTables.put(mTables.get(0).code + "#" + mTables.get(0).instance, tb3);
                    groupTables.add(mcTables);
                    mTables.remove(tb3);
                    connectTables(allTables, mcTables, mTables, tb3);
                }
            }
            // bridge the separate groups with the shortest join paths found between them
            if (groupTables.size() > 0) {
                for (int m = 0; m < groupTables.size(); ++m) {
                    final Map<String, TableNode> group = groupTables.get(m);
                    final Iterator<String> iter2 = group.keySet().iterator();
                    final List<TableNode> startTables = new ArrayList<TableNode>();
                    while (iter2.hasNext()) {
                        startTables.add(group.get(iter2.next()));
                    }
                    List<JoinCondition> shortestPath = null;
                    for (int n = 0; n < groupTables.size(); ++n) {
                        if (m != n) {
                            final Map<String, TableNode> group2 = groupTables.get(n);
                            final Iterator<String> iter3 = group2.keySet().iterator();
                            final List<TableNode> endTables = new ArrayList<TableNode>();
                            while (iter3.hasNext()) {
                                endTables.add(group2.get(iter3.next()));
                            }
                            for (int n2 = 0; n2 < endTables.size(); ++n2) {
                                final List<JoinCondition> endPath = findJoinPath(endTables.get(n2), startTables, cTypes);
                                if (endPath != null && endPath.size() > 0) {
                                    for (int ksub = endPath.size() - 1; ksub >= 0; --ksub) {
                                        if (bridgesListedTables(endPath.get(ksub), cTypes)) {
                                            endPath.remove(ksub);
                                        }
                                    }
                                    if (shortestPath == null) {
                                        shortestPath = endPath;
                                    }
                                    else if (shortestPath.size() > endPath.size()) {
                                        shortestPath = endPath;
                                    }
                                }
                                else {
                                    break;
                                }
                            }
                            if (shortestPath != null && shortestPath.size() > 0) {
                                for (int ksub = 0; ksub < shortestPath.size(); ++ksub) {
                                    joins.add((JoinCondition)shortestPath.get(ksub));
                                    String tbl = shortestPath.get(ksub).left.code + "#" + shortestPath.get(ksub).left.instance;
                                    if (!allTables.containsKey(tbl)) {
                                        allTables.put(tbl, shortestPath.get(ksub).left);
                                    }
                                    tbl = shortestPath.get(ksub).right.code + "#" + shortestPath.get(ksub).right.instance;
                                    if (!allTables.containsKey(tbl)) {
                                        allTables.put(tbl, shortestPath.get(ksub).right);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            final List<TableNode> totalTables = new ArrayList<TableNode>();
            for (int m = 0; m < tables.size(); ++m) {
                final TableNode tb4 = tables.get(m);
                if (allTables.containsKey(tb4.code + "#" + tb4.instance)) {
                    totalTables.add(tb4);
                }
            }
            for (int m = 0; m < totalTables.size(); ++m) {
                QueryBuilder.log.info("QE : (Attaching table for join) : " + totalTables.get(m).tableName);
                final Constant cc = new Constant(2, "TABLE_ALIAS_" + totalTables.get(m).aliasKey);
                cc.setValue(totalTables.get(m).alias);
                cc.setFormat("sql");
                constants.put(cc.getName(), cc);
                if (totalTables.get(m).instance > 0) {
                    final Constant cc2 = new Constant(2, "TABLE_ALIAS_" + totalTables.get(m).aliasKey + "#" + totalTables.get(m).instance);
                    cc2.setValue(totalTables.get(m).alias);
                    cc2.setFormat("sql");
                    constants.put(cc2.getName(), cc2);
                }
            }
            final Map<String, TableNode> doneTables = new HashMap<String, TableNode>();
            joinDepth = 0;
            int jsTablePos = 0;
            final List<JoinCandidate> skippables = new ArrayList<JoinCandidate>();
            for (int m = 0; totalTables.size() > 0 && m < 100; ++m) {
                if (totalTables.size() > jsTablePos) {
                    final TableNode t3 = totalTables.get(jsTablePos);
                    if (!doneTables.containsKey(t3.code + "#" + t3.instance)) {
                        final List<JoinCandidate> hTables = new ArrayList<JoinCandidate>();
                        TableNode lastTarget = null;
                        for (int n = 0; n < t3.joins.size(); ++n) {
                            if (t3.joins.get(n).left.alias.equals(t3.alias)) {
                                lastTarget = t3.joins.get(n).right;
                            }
                            else {
                                lastTarget = t3.joins.get(n).left;
                            }
                            final String code2 = lastTarget.code + "#" + lastTarget.instance;
                            if (joinDepth == 0 && allTables.containsKey(code2)) {
                                hTables.add(new JoinCandidate(t3, lastTarget, t3.joins.get(n)));
                            }
                            else if (allTables.containsKey(code2) && doneTables.containsKey(code2)) {
                                hTables.add(new JoinCandidate(t3, lastTarget, t3.joins.get(n)));
                            }
                            else if (allTables.containsKey(code2) && joinDepth > 0 && !doneTables.containsKey(code2)) {
                                hTables.add(new JoinCandidate(t3, lastTarget, t3.joins.get(n)));
                            }
                        }
                        if (hTables == null || hTables.size() <= 0) {
                            ++jsTablePos;
                        }
                        else {
                            for (int ksub = hTables.size() - 1; ksub >= 0; --ksub) {
                                lastTarget = hTables.get(ksub).target;
                                final String code2 = hTables.get(ksub).target.code + "#" + hTables.get(ksub).target.instance;
                                if (joinDepth == 0 && ksub > 0) {
                                    final String code3 = hTables.get(0).target.code + "#" + hTables.get(0).target.instance;
                                    final String code4 = lastTarget.code + "#" + lastTarget.instance;
                                    if (!code4.equals(code3)) {
                                        skippables.add(hTables.get(ksub));
                                        hTables.remove(ksub);
                                    }
                                }
                                else if (joinDepth > 0 && !doneTables.containsKey(code2)) {
                                    skippables.add(hTables.get(ksub));
                                    hTables.remove(ksub);
                                }
                            }
                            if (hTables.size() <= 0) {
                                ++jsTablePos;
                            }
                            else {
                                doneTables.put(t3.code + "#" + t3.instance, t3);
                                for (int ksub = 0; ksub < hTables.size(); ++ksub) {
                                    doneTables.put(hTables.get(ksub).target.code + "#" + hTables.get(ksub).target.instance, hTables.get(ksub).target);
                                }
                                totalTables.remove(t3);
                                jsTablePos = 0;
                                query.sql = query.sql + " " + buildJoinClause(joinDepth, t3, hTables, skippables, doneTables, quotes);
                                ++joinDepth;
                            }
                        }
                    }
                    else {
                        totalTables.remove(t3);
                        jsTablePos = 0;
                    }
                }
                else {
                    QueryBuilder.log.error("error on adhoc query, error while processing query generation");
                    break;
                }
            }
        }
        else {
            final TableNode ta2 = cTypes.get(0);
            if (ta2.sourceType == 72) {
                query.sql = query.sql + " \t(" + ta2.subQuery + ")" + aliasKeyword + ta2.alias;
            }
            else {
                query.sql = query.sql + " \t" + ta2.tableName + " " + ta2.alias;
            }
            final Constant cc3 = new Constant(2, ta2.aliasKey);
            cc3.setValue(ta2.alias);
            constants.put(cc3.getName(), cc3);
            if (ta2.instance > 0) {
                final Constant cc2 = new Constant(2, "TABLE_ALIAS_" + ta2.aliasKey + "#" + ta2.instance);
                cc2.setValue(ta2.alias);
                cc2.setFormat("sql");
                constants.put(cc2.getName(), cc2);
            }
        }
        String whereStr = "";
        for (int k = 0; k < cTypes.size(); ++k) {
            final TableNode ts = cTypes.get(k);
            if (ts.hasConditions) {
                final String clause = buildWhereCondition(ts);
                if (whereStr.equals("")) {
                    whereStr = clause;
                }
                else {
                    whereStr = whereStr + " OR " + clause;
                }
            }
        }
        if (whereStr != null && !"".equals(whereStr)) {
            if (query.where != null && !"".equals(query.where)) {
                query.where += " AND ";
                query.where += whereStr;
            }
            else {
                query.where += whereStr;
            }
        }
        if (udgCondition != null && !"".equals(udgCondition)) {
            if (query.where != null && !"".equals(query.where)) {
                query.where += " AND ";
                query.where += udgCondition;
            }
            else {
                query.where += udgCondition;
            }
        }
        if (!query.where.equals("")) {
            query.where = normalizeClause(query.where);
            query.sql = query.sql + " \nWHERE \n\t" + query.where;
        }
        if (!query.having.equals("")) {
            query.grouped = true;
        }
        appendClauses(query);
    }
    private void appendClauses(PivotQuery query) {
        if (query.grouped && query.groupBy.length() > 0) {
            query.sql = query.sql + " \nGROUP BY \n\t" + query.groupBy;
        }
        if (!query.having.equals("")) {
            query.having = normalizeClause(query.having);
            query.sql = query.sql + " \nHAVING \n\t" + query.having;
        }
        if (query.orderBy != null && !"".equals(query.orderBy) && query.ordered && dbType2 != 54) {
            query.sql = query.sql + " \n<__ORDER__>\nORDER BY \n\t" + query.orderBy + "\n</__ORDER__>";
        }
    }
    private String normalizeClause(final String clause) {
        return clause;
    }
    private String buildWhereCondition(final TableNode ts) {
        final List<FilterItem.Condition> cons = ts.conditions;
        String condition = "";
        for (int j = 0; j < cons.size(); ++j) {
            final String cname = cons.get(j).column;
            final String cname2 = cname.substring(cname.lastIndexOf("/") + 1);
            String tableId = cons.get(j).tableId;
            final int pos = cons.get(j).position;
            tableId = tableId + "#" + pos;
            boolean isNumber = false;
            TableNode targetTable = null;
            if (columnTableMap.containsKey(tableId)) {
                targetTable = columnTableMap.get(tableId);
                final String elName = cname.substring(cname.lastIndexOf("/") + 1);
                if (targetTable.columns.containsKey(elName)) {
                    switch (typeCode(targetTable.columns.get(elName).dataType.toUpperCase())) {
                        case 2: {
                            isNumber = true;
                            break;
                        }
                    }
                }
            }
            String comLeft = null;
            if (targetTable != null && targetTable.alias != null && !targetTable.alias.equals("")) {
                comLeft = targetTable.alias + "." + cname2;
            }
            else {
                comLeft = toQualifiedName(cname);
            }
            String op = cons.get(j).operator;
            boolean isIn = false;
            final String right = cons.get(j).value;
            boolean isBetween = false;
            if (op.equals("IN")) {
                op = " IN ";
                isIn = true;
            }
            else if (op.equals("NOT IN")) {
                op = " NOT IN ";
                isIn = true;
            }
            else if (op.equals("BETWEEN")) {
                op = " BETWEEN ";
                isBetween = true;
            }
            else if (op.equals("LIKE")) {
                op = " LIKE ";
            }
            String keyword;
            if (isNumber) {
                // numeric columns take their values unquoted
                if (isBetween) {
                    final String[] args = right.split(",");
                    final String tp1 = (args.length > 0) ? args[0] : "";
                    final String tp2 = (args.length > 1) ? args[1] : "";
                    keyword = "(" + comLeft + op + tp1 + " AND " + tp2 + ")";
                }
                else {
                    keyword = "(" + comLeft + op + (isIn ? "(" : "") + right + (isIn ? ")" : "") + ")";
                }
            }
            else if (isBetween) {
                final String[] args = right.split(",");
                String tp1 = (args.length > 0) ? args[0] : "";
                String tp2 = (args.length > 1) ? args[1] : "";
                if (tp1.length() <= 1 || tp1.charAt(0) != '\'' || tp1.charAt(tp1.length() - 1) != '\'') {
                    tp1 = "'" + tp1 + "'";
                }
                if (tp2.length() <= 1 || tp2.charAt(0) != '\'' || tp2.charAt(tp2.length() - 1) != '\'') {
                    tp2 = "'" + tp2 + "'";
                }
                keyword = "(" + comLeft + op + tp1 + " AND " + tp2 + ")";
            }
            else {
                String tp1 = right;
                if (right.length() <= 1 || right.charAt(0) != '\'' || right.charAt(right.length() - 1) != '\'') {
                    tp1 = "'" + tp1 + "'";
                }
                keyword = "(" + comLeft + op + (isIn ? "(" : "") + tp1 + (isIn ? ")" : "") + ")";
            }
            if (condition.equals("")) {
                condition = keyword;
            }
            else {
                condition = condition + " AND " + keyword;
            }
        }
        return "(" + condition + ")";
    }
    private void connectTables(final Map<String, TableNode> allTables, final Map<String, TableNode> group, final List<TableNode> mTables, final TableNode t1) {
        if (mTables.size() == 0) {
            return;
        }
        for (int i = mTables.size() - 1; i >= 0; --i) {
            if (mTables.size() > i) {
                final TableNode t2 = mTables.get(i);
                for (int j = 0; j < t2.joins.size(); ++j) {
                    if (group.containsKey(t2.joins.get(j).left.code) && group.containsKey(t2.joins.get(j).right.code)) {
                        group.put(t2.code, t2);
                        mTables.remove(i);
                        connectTables(allTables, group, mTables, t2);
                        break;
                    }
                    if (t2.joins.get(j).left.key().equals(t1.key()) || t2.joins.get(j).right.key().equals(t1.key())) {
                        group.put(t2.code, t2);
                        mTables.remove(i);
                        connectTables(allTables, group, mTables, t2);
                        break;
                    }
                }
            }
        }
    }
    private List<JoinCondition> findJoinPath(final TableNode startColumn, final List<TableNode> userTables, final List<TableNode> allTables) {
        List<JoinCondition> fastestList = new ArrayList<JoinCondition>();
        for (int m = 0; m < allTables.size(); ++m) {
            if (!allTables.get(m).key().equals(startColumn.key())) {
                // reset the search state of every table before a new path search
                for (int n = 0; n < joinEdges.size(); ++n) {
                    final JoinCondition jData = joinEdges.get(n);
                    if (jData.left != null && jData.right != null) {
                        jData.left.distance = Double.POSITIVE_INFINITY;
                        jData.right.distance = Double.POSITIVE_INFINITY;
                        jData.left.edges = null;
                        jData.right.edges = null;
                        jData.left.previous = null;
                        jData.right.previous = null;
                    }
                }
                final List<List<JoinCondition>> joinChars = searchJoinPaths(startColumn, allTables.get(m), userTables, allTables);
                if (joinChars.size() > 0) {
                    for (int n = 0; n < joinChars.size(); ++n) {
                        for (int k = joinChars.get(n).size() - 1; k >= 0; --k) {
                            if (bridgesListedTables(joinChars.get(n).get(k), allTables)) {
                                joinChars.get(n).remove(k);
                            }
                        }
                        if (fastestList.size() == 0) {
                            fastestList = joinChars.get(n);
                        }
                        else if (joinChars.get(n).size() > 0 && fastestList.size() > joinChars.get(n).size()) {
                            fastestList = joinChars.get(n);
                        }
                        if (fastestList.size() == 0) {
                            break;
                        }
                    }
                    if (fastestList.size() == 0) {
                        return fastestList;
                    }
                    continue;
                }
                else {
                    QueryBuilder.log.info(startColumn.name + " is not joined");
                }
            }
        }
        return fastestList;
    }
    public static void relaxDistances(final TableNode startColumn, final TableNode finishColumn, final Set<String> allTables) {
        boolean targetReached = false;
        startColumn.previous = null;
        startColumn.distance = 0.0;
        final PriorityQueue<TableNode> pQueue = new PriorityQueue<TableNode>();
        pQueue.add(startColumn);
        while (!pQueue.isEmpty()) {
            final TableNode leftColumn = pQueue.poll();
            for (int m = 0; m < leftColumn.edges.size(); ++m) {
                final TableNode.Edge edge = leftColumn.edges.get(m);
                final TableNode rightColumn = edge.target;
                // edges leading into tables of the given set are made more expensive
                if (allTables.contains(rightColumn.key())) {
                    edge.weight += 10.0;
                }
                final double weight = edge.weight;
                final double distanceThrough = leftColumn.distance + weight;
                if (rightColumn.key().equals(finishColumn.key())) {
                    targetReached = true;
                    rightColumn.previous = leftColumn;
                    rightColumn.distance = distanceThrough;
                    break;
                }
                if (distanceThrough < rightColumn.distance) {
                    pQueue.remove(rightColumn);
                    rightColumn.distance = distanceThrough;
                    rightColumn.previous = leftColumn;
                    pQueue.add(rightColumn);
                }
            }
            if (targetReached) {
                break;
            }
        }
    }
    private List<TableNode> tracePath(final TableNode finishColumn, final TableNode startColumn) {
        final List<TableNode> parCols = new ArrayList<TableNode>();
        final Set<String> addedCols = new HashSet<String>();
        int count = 0;
        final int iterator = tables.size();
        TableNode nextLabel = null;
        nextLabel = finishColumn;
        final String targetKey = startColumn.key();
        while (nextLabel != null) {
            if (targetKey.equals(nextLabel.key())) {
                parCols.add(nextLabel);
                break;
            }
            if (!addedCols.contains(nextLabel.key())) {
                parCols.add(nextLabel);
                addedCols.add(nextLabel.key());
            }
            if (count > iterator) {
                break;
            }
            ++count;
            nextLabel = nextLabel.previous;
        }
        Collections.reverse(parCols);
        return parCols;
    }
}
