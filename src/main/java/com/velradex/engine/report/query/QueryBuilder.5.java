package com.velradex.engine.report.query;

import com.velradex.xml.XmlDocument;
import com.velradex.metaobject.FilterCondition;
import com.velradex.metaobject.FilterItem;
import com.velradex.metaobject.MetaObject;
import com.velradex.report.pivot.PivotQuery;
import com.velradex.report.pivot.PivotReportBuilder;
import com.velradex.pivot.ExecuteParams;
import com.velradex.content.UserContext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.w3c.dom.Node;

/**
 * Turns report filter items into the select and group-by text of a PivotQuery, and expands date
 * macros in clauses for the target database type.
 */
public class QueryBuilder {
    private PivotReportBuilder context2 = null;
    public String label = null;
    public Node rootNode;

    public int mode = 0;
    private String dateFormat = null;
    private boolean useAliases = true;
    private List<FilterCondition> andFilters = null;
    private final int startIndex = 0;

    /**
     * Items are handled in list order, and each one's list index decides the separator used in the
     * select clause. Chart measures are expanded into the metrics stored in their content XML
     * instead of being added directly.
     */
    public void processItems(Connection pool, UserContext uc, List<FilterItem> cbItems, List<FilterItem> whereItems, boolean whereIncludesChildren,
            Map<String, Condition> namedExpressions, PivotQuery pivotQuery, ExecuteParams execParams) throws Exception {
        boolean levelItemFound = false;
        boolean levelChildFound = false;
        for (int i = 0; i < cbItems.size(); i++) {
            FilterItem item = cbItems.get(i);
            if (item.itemKind != null && item.itemKind.equals("ChartMeasure")) {
                // Once any chart measure is seen, aliases stay off for this builder; nothing here
                // turns them back on.
                useAliases = false;
                // If the key does not resolve, the chart measure adds no columns at all.
                MetaObject md = this.context2.findObjectByKey(pool, uc, item.itemKey, true);
                if (md != null) {
                    String xml = this.context2.getContentItem(pool, uc, md, true, 0);

                    XmlDocument xmlDoc = new XmlDocument(xml);
                    Node nCellOption = xmlDoc.selectNode("/smsg/item/CellOption");
                    if (nCellOption != null && nCellOption.hasChildNodes()) {
                        Node child;
                        Properties props;
                        FilterItem newItem;
                        Node chldx;
                        // Only AxisMetric and ValueMetric children of CellOption add columns; any
                        // other child is ignored.
                        for (int m = 0; m < nCellOption.getChildNodes().getLength(); m++) {
                            if (nCellOption.getChildNodes().item(m).getNodeName().equals("AxisMetric")) {
                                child = nCellOption.getChildNodes().item(m);
                                for (int x = 0; x < child.getChildNodes().getLength(); x++) {
                                    chldx = child.getChildNodes().item(x);
                                    // Skips text and whitespace nodes between the metric elements,
                                    // which would otherwise become empty properties.
                                    if (chldx.getNodeType() == Node.ELEMENT_NODE) {
                                        props = XmlDocument.toProperties(chldx);
                                        newItem = new FilterItem(pool, this.context2, uc, props, "queryitem", this.mode, this.dateFormat, 0, true);

                                        // Every metric from one chart measure is added with the
                                        // chart measure's own index, so all of them share its
                                        // separator in the select clause.
                                        addColumn(pool, uc, cbItems, whereItems, whereIncludesChildren, namedExpressions, pivotQuery, newItem, i, execParams,
                                                levelItemFound, levelChildFound);
                                    }
                                }
                            } else if (nCellOption.getChildNodes().item(m).getNodeName().equals("ValueMetric")) {
                                // A ValueMetric is one metric, so its own attributes are read
                                // directly rather than its children.
                                child = nCellOption.getChildNodes().item(m);
                                props = XmlDocument.toProperties(child);
                                newItem = new FilterItem(pool, this.context2, uc, props, "queryitem", this.mode, this.dateFormat, 0, true);

                                addColumn(pool, uc, cbItems, whereItems, whereIncludesChildren, namedExpressions, pivotQuery, newItem, i, execParams,
                                        levelItemFound, levelChildFound);
                            }
                        }
                    }
                }
            } else {
                // The column is added before the level flag below is updated, so this item sees
                // the previous value and only later items see the change.
                addColumn(pool, uc, cbItems, whereItems, whereIncludesChildren, namedExpressions, pivotQuery, item, i, execParams, levelItemFound, levelChildFound);

                // Only the first item with type 90 at level 1 sets the flag; later matches are
                // ignored.
                if ((item.typeCode == 90) && (item.level == 1) && (!levelItemFound)) {
                    levelItemFound = true;

                    // When drilling in run mode 5 on this same item at or past its last child
                    // level, the flag is cleared again. This requires execParams.itemKey and
                    // item.children to be non-null in that case.
                    if ((execParams != null) && (execParams.runMode == 5) && (execParams.itemKey.equals(item.itemKey)) && (execParams.level >= item.children.size() - 1)) {
                        levelItemFound = false;
                    }
                }
            }
        }
    }

    /**
     * Builds the item's condition and appends it to the query: non-aggregated columns go to
     * group-by and groupItems, aggregated ones to measureItems.
     */
    private void addColumn(Connection pool, UserContext uc, List<FilterItem> cbItems, List<FilterItem> whereItems, boolean whereIncludesChildren,
            Map<String, Condition> namedExpressions, PivotQuery pivotQuery, FilterItem item, int index, ExecuteParams execParams,
            boolean levelItemFound, boolean levelChildFound) {
        Condition cond = createCondition(pool, uc, cbItems, whereItems, whereIncludesChildren, item, true, namedExpressions, pivotQuery, execParams,
                levelItemFound, levelChildFound);
        // A condition already present adds nothing, so a repeated column is never selected or
        // grouped twice, and the item keeps its old condition.
        if (!cond.alreadyPresent) {
            String expression = cond.getExpression();
            String alias = cond.getAlias();
            // The condition is attached even when its expression is null, though such an item adds
            // nothing to the query.
            item.condition = cond;
            if (expression != null) {
                // Overwritten on every added column, so it ends up holding the position of the
                // last column added.
                pivotQuery.columnPosition = cond.position;
                // non-aggregated columns are also grouped on
                if (!cond.aggregated) {
                    // Group-by uses the alias, not the expression. For example, aliases a then b
                    // give "a, b".
                    if ("".equals(pivotQuery.groupByClause)) {
                        pivotQuery.groupByClause = alias;
                    } else {
                        pivotQuery.groupByClause = pivotQuery.groupByClause + ", " + alias;
                    }
                    pivotQuery.groupItems.add(item);
                } else {
                    pivotQuery.measureItems.add(item);
                }
                // The first item gets only a leading space and later ones get a comma, a newline
                // and a tab, e.g. " x, \n\t y".
                if (index == 0) {
                    pivotQuery.selectClause = pivotQuery.selectClause + " " + expression;
                } else {
                    pivotQuery.selectClause = pivotQuery.selectClause + ", \n\t" + expression;
                }
                if (cond.columns.size() > 0) {
                    for (int c = 0; c < cond.columns.size(); c++) {
                        pivotQuery.columns.add(cond.columns.get(c));
                    }
                }
            }
        }
    }

    /**
     * Per-column result of building one item: the SQL expression, its alias, whether it is
     * aggregated, and the column definitions it adds.
     */
    public class Condition {
        /**
         * -1 means no position has been assigned.
         */
        public int position = -1;
        private String expression = null;
        private String alias = null;
        private String description = null;

        public List<ColumnDef> columns;
        public boolean aggregated = false;
        public boolean alreadyPresent = false;

        public Condition() {
            this.columns = new ArrayList<>();
        }

        public void setExpression(String exp) {
            this.expression = exp;
        }

        public String getExpression() {
            return this.expression;
        }

        public void setAlias(String exp) {
            this.alias = exp;
        }

        public String getAlias() {
            return this.alias;
        }

        public void setDescription(String exp) {
            this.description = exp;
        }

        public String getDescription() {
            return this.description;
        }

        public void addColumn(ColumnDef col) {
            this.columns.add(col);
        }
    }

    // Replaces the first $DATE_RULE(expression)$ macro with the SQL expression for the given database type.
    private String replaceDateMacros(String clause, int dbType) {
        String result = clause;

        if (clause != null) {
            // Only the first macro is replaced; the result must be passed through again to expand
            // a second one.
            int pos = clause.indexOf("$DATE_");
            if (pos > -1) {
                // The macro must be closed by another $; with none, end is -1 and substring
                // throws. A $ inside the inner expression would also end the macro early.
                int end = clause.indexOf("$", pos + 1);
                String macroCode = clause.substring(pos + "$DATE_".length(), end);

                // An unknown rule or an unlisted database type leaves this empty, so the macro is
                // removed from the clause without a replacement.
                String newClause = "";
                int macroPos = macroCode.indexOf("(");
                // The last ")" is used, so an inner expression such as COALESCE(a, b) keeps its
                // own parentheses.
                int macroEnd = macroCode.lastIndexOf(")");
                if ((macroPos > -1) && (macroEnd > -1)) {
                    String rule = macroCode.substring(0, macroPos);
                    String condition = macroCode.substring(macroPos + 1, macroEnd);

                    String customFormat = null;
                    // For CUSTOM, text after the first comma is the format, e.g. "CUSTOM(o.d,
                    // 'yyyy')" gives condition "o.d" and format "'yyyy'". Without a comma the
                    // format stays null.
                    if ((rule.equals("CUSTOM")) && (condition.indexOf(",") > -1)) {
                        customFormat = condition.substring(condition.indexOf(",") + 1).trim();
                        condition = condition.substring(0, condition.indexOf(","));
                    }

                    // 1 year, 2 quarter, 3 month, 4 day, 5 week of month, 6 weekday, 7 AM/PM, 8 hour, 9 minute, 10 custom
                    int format = 0;
                    if (rule.equals("YYYY"))
                        format = 1;
                    else if (rule.equals("QUARTER"))
                        format = 2;
                    else if (rule.equals("MM"))
                        format = 3;
                    else if (rule.equals("DD"))
                        format = 4;
                    else if (rule.equals("WM"))
                        format = 5;
                    else if (rule.equals("WEEK"))
                        format = 6;
                    else if (rule.equals("AMPM"))
                        format = 7;
                    else if (rule.equals("HH"))
                        format = 8;
                    else if (rule.equals("MINUTE"))
                        format = 9;
                    else if (rule.equals("CUSTOM")) {
                        format = 10;
                    }

                    // Each group of type codes shares one SQL dialect. The type codes and format
                    // numbers must stay in step with the callers that pass them.
                    switch (dbType) {
                        case 10:
                        case 11:
                        case 12:
                            switch (format) {
                                case 1:
                                    newClause = "DATEPART(yyyy, " + condition + ")";
                                    break;
                                case 2:
                                    newClause = "DATEPART(q, " + condition + ")";
                                    break;
                                case 3:
                                    newClause = "DATEPART(m, " + condition + ")";
                                    break;
                                case 4:
                                    newClause = "DATEPART(d, " + condition + ")";
                                    break;
                                case 5:
                                    // Counts week boundaries from the week holding the first of
                                    // the month up to the day before the date, then adds 1, so
                                    // days in the first week get 1.
                                    newClause = "DATEDIFF(week, DATEADD(week, DATEDIFF(week, 0, DATEADD(month, DATEDIFF(month, 0, " + condition + "), 0)), 0), " + condition
                                            + " - 1) + 1";
                                    break;
                                case 6:
                                    newClause = "DATEPART(weekday, " + condition + ")";
                                    break;
                                case 7:
                                    newClause = "CASE WHEN DATEPART(HOUR, " + condition + ") BETWEEN 0 AND 11 THEN 'AM' ELSE 'PM' END";
                                    break;
                                case 8:
                                    newClause = "DATEPART(hour, " + condition + ")";
                                    break;
                                case 9:
                                    newClause = "DATEPART(minute, " + condition + ")";
                                    break;
                                case 10:
                                    // The custom format is inserted as written, so it must already
                                    // carry its own quotes here. The TO_CHAR branch for types 30
                                    // and 31 adds the quotes itself.
                                    newClause = "CONVERT(" + condition + ", " + customFormat + ")";
                            }
                            break;
                        case 30:
                        case 31:
                            switch (format) {
                                case 1:
                                    newClause = "TO_CHAR(" + condition + ", 'yyyy')";
                                    break;
                                case 2:
                                    newClause = "TO_CHAR(" + condition + ", 'Q')";
                                    break;
                                case 3:
                                    newClause = "TO_CHAR(" + condition + ", 'mm')";
                                    break;
                                case 4:
                                    newClause = "TO_CHAR(" + condition + ", 'dd')";
                                    break;
                                case 5:
                                    newClause = "TO_CHAR(" + condition + ", 'W')";
                                    break;
                                case 6:
                                    newClause = "TO_CHAR(" + condition + ", 'd')";
                                    break;
                                case 7:
                                    newClause = "TO_CHAR(" + condition + ", 'aa')";
                                    break;
                                case 8:
                                    newClause = "TO_CHAR(" + condition + ", 'HH')";
                                    break;
                                case 9:
                                    newClause = "TO_CHAR(" + condition + ", 'NN')";
                                    break;
                                case 10:
                                    newClause = "TO_CHAR(" + condition + ", '" + customFormat + "')";
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            switch (format) {
                                case 1:
                                    newClause = "to_char(" + condition + ", 'yyyy')";
                                    break;
                                case 2:
                                    newClause = "to_char(" + condition + ", 'Q')";
                                    break;
                                case 3:
                                    newClause = "to_char(" + condition + ", 'mm')";
                                    break;
                                case 4:
                                    newClause = "to_char(" + condition + ", 'dd')";
                                    break;
                                case 5:
                                    newClause = "to_char(" + condition + ", 'W')";
                                    break;
                                case 6:
                                    newClause = "to_char(" + condition + ", 'D')";
                                    break;
                                case 7:
                                    newClause = "to_char(" + condition + ", 'AM')";
                                    break;
                                case 8:
                                    newClause = "to_char(" + condition + ", 'HH')";
                                    break;
                                case 9:
                                    newClause = "to_char(" + condition + ", 'MI')";
                                    break;
                                case 10:
                                    newClause = "to_char(" + condition + ", '" + customFormat + "')";
                            }
                            break;
                        case 52:
                        case 53:
                        case 58:
                            switch (format) {
                                case 1:
                                    newClause = "EXTRACT(YEAR FROM " + condition + ")";
                                    break;
                                case 2:
                                    newClause = "EXTRACT(QUARTER FROM " + condition + ")";
                                    break;
                                case 3:
                                    newClause = "EXTRACT(MONTH FROM " + condition + ")";
                                    break;
                                case 4:
                                    newClause = "EXTRACT(DAY FROM " + condition + ")";
                                    break;
                                case 5:
                                    newClause = "EXTRACT(DOW FROM " + condition + ")";
                                    break;
                                case 6:
                                    newClause = "EXTRACT(EXTRACT FROM " + condition + ")";
                                    break;
                                case 7:
                                    newClause = "CASE WHEN EXTRACT(HOUR FROM " + condition + ") BETWEEN 0 AND 11 THEN 'AM' ELSE 'PM' END";
                                    break;
                                case 8:
                                    newClause = "EXTRACT(HOUR FROM " + condition + ")";
                                    break;
                                case 9:
                                    newClause = "EXTRACT(MINUTE FROM " + condition + ")";
                                    break;
                                case 10:
                                    newClause = "TO_CHAR(" + condition + ", " + customFormat + ")";
                            }
                            break;
                        case 5:
                            switch (format) {
                                case 1:
                                    newClause = "DATE_FORMAT(" + condition + ", '%Y')";
                                    break;
                                case 2:
                                    newClause = "QUARTER(" + condition + ")";
                                    break;
                                case 3:
                                    newClause = "DATE_FORMAT(" + condition + ", '%c')";
                                    break;
                                case 4:
                                    newClause = "DATE_FORMAT(" + condition + ", '%e')";
                                    break;
                                case 5:
                                    // Mode 5 week numbers of the date minus those of the month's
                                    // first day, plus 1. For the 1st of the month this gives 1.
                                    newClause = "WEEK(" + condition + ", 5) - WEEK(DATE_SUB(" + condition + ", INTERVAL DAYOFMONTH(" + condition + ") - 1 DAY), 5) + 1";
                                    break;
                                case 6:
                                    newClause = "DATE_FORMAT(" + condition + ", '%w')";
                                    break;
                                case 7:
                                    newClause = "DATE_FORMAT(" + condition + ", '%p')";
                                    break;
                                case 8:
                                    newClause = "DATE_FORMAT(" + condition + ", '%k')";
                                    break;
                                case 9:
                                    newClause = "DATE_FORMAT(" + condition + ", '%i')";
                                    break;
                                case 10:
                                    // This dialect uses a fixed pattern for CUSTOM and does not
                                    // read the parsed custom format.
                                    newClause = "DATE_FORMAT(" + condition + ", '%b %e, %Y %k-%i')";
                            }
                            break;
                    }
                }

                // Example for type 5: "WHERE $DATE_YYYY(o.d)$ = 2020" becomes "WHERE
                // DATE_FORMAT(o.d, '%Y') = 2020".
                result = clause.substring(0, pos) + newClause + clause.substring(end + 1);
            }
        }
        // A null clause, or one without a macro, is returned unchanged.
        return result;
    }


}
