package com.velradex.engine.report.query;

import com.velradex.content.UserContext;
import com.velradex.metaobject.FilterCondition;
import com.velradex.metaobject.FilterItem;
import com.velradex.util.NumberParser;

import java.sql.Connection;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import org.w3c.dom.Node;

public class QueryBuilder {
    public String label;
    public int depth=0;
    public String alias;

    public Node rootNode;
    public FilterSet filter = null;
    private int dbType2;

    private List<FilterCondition> andFilters=null;

    /**
     * Builds the WHERE fragments of the given filter conditions.
     * Index 0 holds the regular clause, index 1 the clause on date items;
     * the readable form of both is left in {@link #alias}.
     */
    private String[] buildFilterClauses(Connection conn, UserContext context, List<FilterCondition> conditions, Set<String> filterDepIds) {
        String[] clauses = new String[2];
        String[] ruler = new String[2];
        int filterCount = 0;
        if (conditions != null && conditions.size() > 0) {
            for (int i = 0; i < conditions.size(); i++) {
                FilterCondition page = conditions.get(i);
                if (page.getName().equals("FilterData")) {
                    String str = null;
                    String str2 = null;
                    String timeStr = null;
                    String timeStr2 = null;
                    if (page.children.size() > 0) {
                        for (int j = 0; j < page.children.size(); j++) {
                            String cellStr = null;
                            String cellLabel = null;
                            String timeCellStr = null;
                            String timeCellLabel = null;
                            String arfString = page.children.get(j).getName();
                            if (arfString.equals("FilterCell") || arfString.equals("Filter")) {
                                String condition = "OR";
                                int handled = 0;
                                if (arfString.equals("Filter")) {
                                    condition = "AND";
                                }
                                FilterCondition filterCondition = page.children.get(j);
                                int newRecord = 0;
                                String common = null;
                                int arfTemp3 = 0;
                                // Cells that all refer to the same column can be merged into one expression
                                for (int k = 0; k < filterCondition.children.size(); k++) {
                                    FilterCondition md = filterCondition.children.get(k);
                                    if (md.getName().equals("Row") || md.getName().equals("Column")) {
                                        FilterItem item = md.items.get(0);
                                        common = newRecord == 0 ? item.columnName : common;
                                        if (filterDepIds != null && filterDepIds.contains(item.id)) {
                                            common = null;
                                            break;
                                        }
                                        if (common.equals(item.columnName)) {
                                            arfTemp3 = item.type != 17 && item.type != 23 ? 0 : 1;
                                            newRecord++;
                                        } else {
                                            common = null;
                                            break;
                                        }
                                    }
                                }
                                if (common != null) {
                                    int valueCount = 0;
                                    String arfStr = null;
                                    String arf = null;
                                    String action = "IN";
                                    boolean canConcat = true;
                                    for (int l = 0; l < filterCondition.children.size(); l++) {
                                        FilterCondition md = filterCondition.children.get(l);
                                        if (md.getName().equals("Row") || md.getName().equals("Column")) {
                                            String symbol = md.operator;
                                            if (symbol != null && !symbol.equals("") && !symbol.equals("IN")
                                                    && !symbol.equals("NOT IN")) {
                                                canConcat = false;
                                            }
                                            if (!action.equals(symbol)) {
                                                action = symbol;
                                            }
                                        }
                                    }
                                    if (canConcat) {
                                        for (int l = 0; l < filterCondition.children.size(); l++) {
                                            FilterCondition md = filterCondition.children.get(l);
                                            if (md.getName().equals("Row") || md.getName().equals("Column")) {
                                                FilterItem item = md.items.get(0);
                                                if (valueCount == 0) {
                                                    Properties arfProperty = buildColumnProperties(conn, context, item);
                                                    String columnName = arfProperty.getProperty("columnfieldid");
                                                    String displayName = arfProperty.getProperty("columnfieldname");
                                                    if (columnName != null && !columnName.equals("")) {
                                                        arfStr = columnName + " " + action + " (";
                                                        arf = "(" + displayName + " " + action + " (";
                                                    }
                                                }
                                                if (arfStr != null) {
                                                    int used = typeCode(item.dataType.toUpperCase());
                                                    for (int m = 0; m < md.values.size(); m++) {
                                                        String cell = md.values.get(m).getValue();
                                                        boolean notM = md.values.get(m).raw;
                                                        if (item.type == 70) {
                                                            Properties arfProperty = item.evaluateExpression(cell, dbType2);
                                                            cell = arfProperty.getProperty("value");
                                                            if (arfProperty.getProperty("issql").equals("T")) {
                                                                used = 2;
                                                            }
                                                        } else if (notM) {
                                                            used = 2;
                                                        } else {
                                                            cell = NumberParser.escape(dbType2, cell);
                                                        }
                                                        if (notM) {
                                                            used = 2;
                                                        }
                                                        switch (used) {
                                                            case 2:
                                                                arfStr = arfStr + (valueCount == 0 ? "" : ", ") + cell;
                                                                break;
                                                            default:
                                                                arfStr = arfStr + (valueCount == 0 ? "" : ", ") + "'" + cell + "'";
                                                                break;
                                                        }
                                                        String valueLabel = md.values.get(m).getLabel();
                                                        if (valueLabel != null) {
                                                            arf = arf + (valueCount == 0 ? "" : ",") + valueLabel;
                                                        } else {
                                                            arf = arf + (valueCount == 0 ? "" : ",") + cell;
                                                        }
                                                        valueCount++;
                                                    }
                                                }
                                            }
                                        }
                                    } else if (filterCondition.children.size() > 1) {
                                        arfStr = "(";
                                        arf = "(";
                                        for (int l = 0; l < filterCondition.children.size(); l++) {
                                            FilterCondition md = filterCondition.children.get(l);
                                            if (md.getName().equals("Row") || md.getName().equals("Column")) {
                                                FilterItem item = md.items.get(0);
                                                Properties arfProperty = buildColumnProperties(conn, context, item);
                                                String columnName = arfProperty.getProperty("columnfieldid");
                                                String displayName = arfProperty.getProperty("columnfieldname");
                                                String symbol = md.operator;
                                                if (symbol == null) {
                                                    symbol = "=";
                                                }
                                                if (valueCount > 0) {
                                                    arfStr = arfStr + " AND ";
                                                    arf = arf + " AND ";
                                                }
                                                if (columnName != null && !columnName.equals("")) {
                                                    arfStr = arfStr + columnName + " " + symbol + " ";
                                                    arf = arf + displayName + " " + symbol + " ";
                                                }
                                                int used = typeCode(item.dataType.toUpperCase());
                                                boolean notM = md.values.get(0).raw;
                                                String symbolName = md.values.get(0).getValue();
                                                if (item.type == 70) {
                                                    Properties expressionProperty = item.evaluateExpression(symbolName, dbType2);
                                                    symbolName = expressionProperty.getProperty("value");
                                                    if (expressionProperty.getProperty("issql").equals("T")) {
                                                        used = 2;
                                                    }
                                                } else if (notM) {
                                                    used = 2;
                                                } else {
                                                    symbolName = NumberParser.escape(dbType2, symbolName);
                                                }
                                                switch (used) {
                                                    case 2:
                                                        arfStr = arfStr + symbolName;
                                                        break;
                                                    default:
                                                        arfStr = arfStr + "'" + symbolName + "'";
                                                        break;
                                                }
                                                String valueLabel = md.values.get(0).getLabel();
                                                if (valueLabel != null) {
                                                    arf = arf + valueLabel;
                                                } else {
                                                    arf = arf + symbolName;
                                                }
                                                valueCount++;
                                            }
                                        }
                                        arfStr = arfStr + ")";
                                        arf = arf + ")";
                                    } else if (filterCondition.children.size() > 0) {
                                        FilterCondition md = filterCondition.children.get(0);
                                        if (md.getName().equals("Row") || md.getName().equals("Column")) {
                                            FilterItem item = md.items.get(0);
                                            Properties arfProperty = buildColumnProperties(conn, context, item);
                                            String columnName = arfProperty.getProperty("columnfieldid");
                                            String displayName = arfProperty.getProperty("columnfieldname");
                                            String symbol = md.operator;
                                            if (item.type == 71) {
                                                String cell = md.values.get(0).getValue();
                                                boolean notM = md.values.get(0).raw;
                                                List<?> parts = item.getCompositeValues(cell);
                                                if (columnName != null && !columnName.equals("")) {
                                                    int used = typeCode(item.dataType.toUpperCase());
                                                    String columnPrefix = columnName + " ";
                                                    String labelPrefix = "(" + displayName + " ";
                                                    String inAction = "IN";
                                                    String inStr = columnPrefix + inAction + " (";
                                                    String inLabel = labelPrefix + inAction + " (" + cell;
                                                    int partCount = 0;
                                                    for (int m = 0; m < parts.size(); m++) {
                                                        String part = (String) parts.get(m);
                                                        if (partCount > 0) {
                                                            inStr = inStr + ",";
                                                            inLabel = inLabel + ",";
                                                        }
                                                        switch (used) {
                                                            case 2:
                                                            case 3:
                                                            case 4:
                                                            case 5:
                                                                inStr = inStr + part;
                                                                break;
                                                            default:
                                                                {
                                                                    if (notM) {
                                                                        inStr = inStr + part;
                                                                        break;
                                                                    }
                                                                    String escaped = NumberParser.escape(dbType2, part);
                                                                    inStr = inStr + "'" + escaped + "'";
                                                                    break;
                                                                }
                                                        }
                                                        partCount++;
                                                    }
                                                    arfStr = inStr + ")";
                                                    arf = inLabel + ")";
                                                }
                                            } else if (item.type == 22 && item.subType == 5) {
                                                // Range given as "from,to", ",to" or "from"
                                                String[] bounds = md.values.get(0).getValue().split(",");
                                                int rangeKind = 0;
                                                if (bounds.length == 2) {
                                                    if (bounds[0].equals("")) {
                                                        symbol = "<=";
                                                        rangeKind = 1;
                                                    } else {
                                                        symbol = "BETWEEN";
                                                        rangeKind = 2;
                                                    }
                                                } else if (bounds.length == 1) {
                                                    symbol = ">";
                                                    rangeKind = 3;
                                                }
                                                if (columnName != null && !columnName.equals("")) {
                                                    arfStr = columnName + " " + symbol + " ";
                                                    arf = "(" + displayName + " " + symbol + " ";
                                                }
                                                if (arfStr != null) {
                                                    switch (typeCode(item.dataType.toUpperCase())) {
                                                        case 2:
                                                            if (rangeKind == 2) {
                                                                arfStr = arfStr + NumberParser.escape(dbType2, bounds[0]) + " AND "
                                                                        + NumberParser.escape(dbType2, bounds[1]);
                                                                break;
                                                            }
                                                            if (rangeKind == 1) {
                                                                arfStr = arfStr + NumberParser.escape(dbType2, bounds[1]);
                                                                break;
                                                            }
                                                            if (rangeKind == 3) {
                                                                arfStr = arfStr + NumberParser.escape(dbType2, bounds[0]);
                                                            }
                                                            break;
                                                        default:
                                                            if (rangeKind == 2) {
                                                                arfStr = arfStr + "'" + NumberParser.escape(dbType2, bounds[0]) + "' AND '"
                                                                        + NumberParser.escape(dbType2, bounds[1]) + "'";
                                                                break;
                                                            }
                                                            if (rangeKind == 1) {
                                                                arfStr = arfStr + "'" + NumberParser.escape(dbType2, bounds[1]) + "'";
                                                                break;
                                                            }
                                                            if (rangeKind == 3) {
                                                                arfStr = arfStr + "'" + NumberParser.escape(dbType2, bounds[0]) + "'";
                                                            }
                                                            break;
                                                    }
                                                }
                                                valueCount++;
                                            } else {
                                                if (symbol == null) {
                                                    symbol = "=";
                                                }
                                                if (!symbol.equals("BETWEEN") || md.values.size() >= 2) {
                                                    if (columnName != null && !columnName.equals("")) {
                                                        arfStr = columnName + " " + symbol + " ";
                                                        arf = "(" + displayName + " " + symbol + " ";
                                                    }
                                                    if (arfStr != null) {
                                                        int bound = symbol.equals("BETWEEN") ? 2 : 1;
                                                        for (int m = 0; m < bound; m++) {
                                                            int used = typeCode(item.dataType.toUpperCase());
                                                            boolean notM = md.values.get(m).raw;
                                                            String cell = md.values.get(m).getValue();
                                                            if (item.type == 70 && !notM) {
                                                                Properties expressionProperty = item.evaluateExpression(cell, dbType2);
                                                                cell = expressionProperty.getProperty("value");
                                                                if (expressionProperty.getProperty("issql").equals("T")) {
                                                                    used = 2;
                                                                }
                                                            } else if (!notM) {
                                                                cell = NumberParser.escape(dbType2, cell);
                                                            }
                                                            if (symbol.equals("IN") || symbol.equals("NOT IN")) {
                                                                arfStr = arfStr + "(";
                                                            }
                                                            if (symbol.equals("BETWEEN") && m > 0) {
                                                                arfStr = arfStr + " AND ";
                                                                arf = arf + " AND ";
                                                            }
                                                            switch (used) {
                                                                case 2:
                                                                case 3:
                                                                case 4:
                                                                    arfStr = arfStr + cell;
                                                                    break;
                                                                default:
                                                                    if (notM) {
                                                                        arfStr = arfStr + cell;
                                                                        break;
                                                                    }
                                                                    arfStr = arfStr + "'" + cell + "'";
                                                                    break;
                                                            }
                                                            if (symbol.equals("IN") || symbol.equals("NOT IN")) {
                                                                arfStr = arfStr + ")";
                                                            }
                                                            String valueLabel = md.values.get(m).getLabel();
                                                            if (valueLabel != null) {
                                                                arf = arf + valueLabel;
                                                            } else {
                                                                arf = arf + cell;
                                                            }
                                                        }
                                                    }
                                                }
                                                valueCount++;
                                            }
                                        }
                                    }
                                    if (arfStr != null) {
                                        if (canConcat) {
                                            arfStr = arfStr + ")";
                                            arf = arf + ")";
                                        }
                                        // Date items go to the separate time clause
                                        if (arfTemp3 == 1) {
                                            if (timeCellStr == null) {
                                                timeCellStr = "(" + arfStr;
                                                timeCellLabel = "(" + arf;
                                            }
                                            if (timeCellStr != null) {
                                                timeCellStr = timeCellStr + ")";
                                                timeCellLabel = timeCellLabel + ")";
                                            }
                                        } else {
                                            if (cellStr == null) {
                                                cellStr = "(" + arfStr;
                                                cellLabel = "(" + arf;
                                            }
                                            if (cellStr != null) {
                                                cellStr = cellStr + ")";
                                                cellLabel = cellLabel + ")";
                                            }
                                        }
                                        handled = 1;
                                    }
                                }
                                if (handled == 0) {
                                    for (int k = 0; k < filterCondition.children.size(); k++) {
                                        FilterCondition md = filterCondition.children.get(k);
                                        if (md.getName().equals("Row") || md.getName().equals("Column")) {
                                            String arfStr = null;
                                            Object obj = null;
                                            FilterItem item = md.items.get(0);
                                            if (filterDepIds == null || !filterDepIds.contains(item.id)) {
                                                Properties arfProperty = buildColumnProperties(conn, context, item);
                                                String columnName = arfProperty.getProperty("columnfieldid");
                                                String displayName = arfProperty.getProperty("columnfieldname");
                                                if (columnName != null && !columnName.equals("")) {
                                                    if (md.orValues.size() > 0) {
                                                        arfStr = "(";
                                                    }
                                                    String columnExpr;
                                                    if (arfStr == null) {
                                                        columnExpr = columnName;
                                                    } else {
                                                        columnExpr = arfStr + columnName;
                                                    }
                                                    String labelStart = "(" + displayName;
                                                    int used = typeCode(item.dataType.toUpperCase());
                                                    String action = md.operator;
                                                    String cell = md.values.get(0).getValue();
                                                    if (item.type == 70) {
                                                        Properties expressionProperty = item.evaluateExpression(cell, dbType2);
                                                        cell = expressionProperty.getProperty("value");
                                                        if (expressionProperty.getProperty("issql").equals("T")) {
                                                            used = 2;
                                                        }
                                                    } else if (item.type == 71) {
                                                        action = "IN";
                                                        used = 2;
                                                        List<?> parts = item.getCompositeValues(cell);
                                                        if (parts != null) {
                                                            for (int m = 0; m < parts.size(); m++) {
                                                                cell = m == 0
                                                                        ? "'" + NumberParser.escape(dbType2, (String) parts.get(m))
                                                                        + "'"
                                                                        : cell + ",'"
                                                                        + NumberParser.escape(dbType2, (String) parts.get(m)) + "'";
                                                            }
                                                            cell = "(" + cell + ")";
                                                        }
                                                    } else {
                                                        cell = NumberParser.escape(dbType2, cell);
                                                    }
                                                    String expr;
                                                    if (cell == null) {
                                                        action = "IS";
                                                        expr = columnExpr + " IS NULL";
                                                    } else {
                                                        switch (used) {
                                                            case 2:
                                                            case 3:
                                                                expr = columnExpr + " " + action + " " + cell;
                                                                break;
                                                            default:
                                                                expr = columnExpr + " " + action + " '" + cell + "'";
                                                                break;
                                                        }
                                                    }
                                                    String valueLabel = md.values.get(0).getLabel();
                                                    String labelExpr;
                                                    if (valueLabel != null) {
                                                        labelExpr = labelStart + action + valueLabel;
                                                    } else {
                                                        labelExpr = labelStart + action + cell;
                                                    }
                                                    if (md.orValues.size() > 0) {
                                                        for (int m = 0; m < md.orValues.size(); m++) {
                                                            String orExpr = expr + " OR " + columnName;
                                                            String middle = md.orValues.get(m).getValue();
                                                            String orValue;
                                                            if (item.type == 70) {
                                                                Properties expressionProperty = item.evaluateExpression(middle, dbType2);
                                                                orValue = expressionProperty.getProperty("value");
                                                                if (expressionProperty.getProperty("issql").equals("T")) {
                                                                    used = 2;
                                                                }
                                                            } else {
                                                                orValue = NumberParser.escape(dbType2, middle);
                                                            }
                                                            switch (used) {
                                                                case 2:
                                                                case 3:
                                                                    expr = orExpr + " " + action + " " + orValue;
                                                                    break;
                                                                default:
                                                                    expr = orExpr + " " + action + " '" + orValue + "'";
                                                                    break;
                                                            }
                                                        }
                                                        expr = expr + ")";
                                                    }
                                                    if (cellStr == null) {
                                                        cellStr = "(" + expr;
                                                        cellLabel = "(" + labelExpr;
                                                    } else {
                                                        cellStr = cellStr + " AND " + expr;
                                                        cellLabel = cellLabel + "," + labelExpr;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (cellStr != null) {
                                        cellStr = cellStr + ")";
                                        cellLabel = cellLabel + ")";
                                    }
                                }
                                if (timeCellStr != null) {
                                    if (timeStr == null) {
                                        timeStr = "(" + timeCellStr;
                                        timeStr2 = "(" + timeCellLabel;
                                    } else {
                                        timeStr = timeStr + " " + condition + " " + timeCellStr;
                                        timeStr2 = timeStr2 + "\r\n " + condition + " " + timeCellLabel;
                                    }
                                }
                                if (cellStr != null) {
                                    if (str == null) {
                                        str = "(" + cellStr;
                                        str2 = "(" + cellLabel;
                                    } else {
                                        str = str + " " + condition + " " + cellStr;
                                        str2 = str2 + "\r\n " + condition + " " + cellLabel;
                                    }
                                }
                            }
                        }
                        if (timeStr != null) {
                            String closedStr = timeStr + ")";
                            String closedLabel = timeStr2 + ")";
                            if (clauses[1] == null) {
                                clauses[1] = "(" + closedStr;
                                ruler[1] = "(" + closedLabel;
                            } else {
                                clauses[1] = clauses[1] + "\r\n\r\n\r\n AND " + closedStr;
                                ruler[1] = ruler[1] + "," + closedLabel;
                            }
                        }
                        if (str != null) {
                            String closedStr = str + ")";
                            String closedLabel = str2 + ")";
                            if (clauses[0] == null) {
                                clauses[0] = "(" + closedStr;
                                ruler[0] = "(" + closedLabel;
                            } else {
                                clauses[0] = clauses[0] + "\r\n\r\n\r\n AND " + closedStr;
                                ruler[0] = ruler[0] + "," + closedLabel;
                            }
                        }
                    }
                } else if (page.getName().equals("Filter")) {
                    String arf = buildFilterExpression(conn, context, page.filters.get(0));
                    if (arf != null && !"".equals(arf)) {
                        if (clauses[0] == null) {
                            clauses[0] = arf;
                        } else {
                            clauses[0] = clauses[0] + " AND " + arf;
                        }
                    }
                }
            }
        }
        if (clauses[0] != null) {
            clauses[0] = clauses[0] + ")";
        }
        if (clauses[1] != null) {
            clauses[1] = clauses[1] + ")";
        }
        alias = (ruler[0] != null ? ruler[0] : "") + (ruler[1] != null ? ruler[1] : "");
        return clauses;
    }

    /**
     * Joins the expressions of all "Condition" children of the node with AND.
     */
    private String buildConditions(Connection conn, UserContext context, Node node) throws Exception {
        String str = "";
        if (node != null && node.hasChildNodes()) {
            for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                if (node.getChildNodes().item(i).getNodeName().equals("Condition")) {
                    String expression = buildCondition(conn, context, node.getChildNodes().item(i));
                    if (!expression.equals("")) {
                        if (str.equals("")) {
                            str = expression;
                        } else {
                            str = str + " AND " + expression;
                        }
                    }
                }
            }
        }
        return str;
    }
}
