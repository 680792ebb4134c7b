package com.velradex.engine.report.query;

import com.velradex.content.UserContext;
import com.velradex.metaobject.ColumnType;
import com.velradex.metaobject.FilterCondition;
import com.velradex.metaobject.FilterItem;
import com.velradex.report.pivot.PivotReportBuilder;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QueryBuilder
{
  public static final int TYPE_FOUR = 4;
  private static final int TYPE_TWO = 2;

  public int depth = 0;
  private XmlDocument document;
  public Node rootNode;
  private PivotReportBuilder context2;
  public int mode = 0;
  public String label;

  public FilterSet filter = null;
  public FilterSet context = null;
  public FilterSet extraFilter = null;
  public Node filterNode;
  public String alias2 = null;
  private String dateFormat;
  private int dbType2;

  // columns resolved for the current query, keyed by "name#itemType"
  private Map<String, ColumnType> resolved;
  private Map<String, ColumnType> columnTableMap;
  private List<ColumnType> tables;

  private List<FilterCondition> whereConditions = null;
  private List<FilterCondition> havingConditions = null;
  private List<FilterCondition> joinConditions = null;
  private List<FilterItem> filterItems = null;

  private String buildSingleCondition(Connection conn, UserContext userContext, Node node)
  throws Exception
  {
    String expression = "";
    String operator = QueryBuilder.toSqlOperator(
        XmlDocument.getAttribute(node, "operator"),
        "T".equals(XmlDocument.getAttribute(node, "opisnot")));

    String itemtype = "";

    boolean isSqlValue = false;
    if( XmlDocument.getAttribute(node, "issqlvalue").equals("T") )
        isSqlValue = true;

    // Item
    Node node_items = XmlDocument.selectNode(node, "Condition/Field");
    if( node_items != null && node_items.hasChildNodes() )
    {
      for(int i=0;i<node_items.getChildNodes().getLength();i++)
      {
        if( node_items.getChildNodes().item(i).getNodeName().equals("item") )
        {
          Properties eltProperties = XmlDocument.getAttributes(node_items.getChildNodes().item(i));
          FilterItem filterItem = null;

          filterItem = new FilterItem(conn, context2, userContext, eltProperties, "filter", mode, dateFormat, 0, true);

          expression = buildItemExpression(conn, userContext, filterItem, true);
        }
      }

      // Operator
      expression += " " + operator + " ";

      Node node_Value = XmlDocument.findChild(node, "value");

      if( node_Value != null )
      {
        int index = 0;

        String value = XmlDocument.getText(node_Value);

        if( operator.equals("BETWEEN")  )
        {
          if( index == 0 )
            expression += quoteValue(value, itemtype, operator, isSqlValue) + " AND ";
          else if( index == 1 )
            expression += quoteValue(value, itemtype, operator, isSqlValue);
        }
        else if( operator.equals("IN") || operator.equals("NOT IN") )
        {
          if( index == 0 )
            expression += "(" + quoteValue(value, itemtype, operator, isSqlValue);
          else
            expression += ", " + quoteValue(value, itemtype, operator, isSqlValue);
        }
        else
        {
          if( index == 0 )
            expression += quoteValue(value, itemtype, operator, isSqlValue);
        }

        if( operator.equals("IN") || operator.equals("NOT IN") )
          expression += ") ";
      }
    }

    return expression;
  }

  private List<JSONObject> buildMongoFilter(Connection conn, UserContext userContext, Node node, JSONObject query)
  throws Exception
  {
    List<JSONObject> filterGroups = new ArrayList<JSONObject>();
    List<JSONObject> filterConditions;

    if( node != null && node.hasChildNodes() )
    {
      filterConditions = new ArrayList<JSONObject>();

      for(int i=0;i<node.getChildNodes().getLength();i++)
        if( node.getChildNodes().item(i).getNodeName().equals("FilterGroup") )
        {
          JSONObject filterGroup = new JSONObject();
          buildMongoFilter(conn, userContext, node.getChildNodes().item(i), filterGroup);

          filterGroups.add(filterGroup);
        }
        else if( node.getChildNodes().item(i).getNodeName().equals("Condition") )
        {
          JSONObject group = new JSONObject();
          Object value = null;
          Object ivalue = null;
          String key = null;
          String itemtype = "";
          String operator = XmlDocument.getAttribute(node.getChildNodes().item(i), "operator");
          String originOperator = operator;
          boolean isSqlValue = true;

          if( XmlDocument.getAttribute(node.getChildNodes().item(i), "issqlvalue").equals("T") )
              isSqlValue = true;

          operator = toMongoOperator(operator);

          Node node_items = XmlDocument.selectNode(node.getChildNodes().item(i), "Condition/items");
          if( node_items != null && node_items.hasChildNodes() )
          {
            Properties eltProperties;
            FilterItem filterItem = null;
            for(int j=0;j<node_items.getChildNodes().getLength();j++)
            {
              if( node_items.getChildNodes().item(j).getNodeName().equals("item") )
              {
                eltProperties = XmlDocument.getAttributes(node_items.getChildNodes().item(j));

                filterItem = new FilterItem(conn, context2, userContext, eltProperties, "filter", mode, dateFormat, 0, true);
                itemtype = filterItem.dataType;

                if( (itemtype == null || "".equals(itemtype)) && filterItem.kind.equals("Measure") )
                  itemtype = "number";

                key = buildItemExpression(conn, userContext, filterItem, true);
              }
            }

            Node valuesNode = XmlDocument.selectNode(node.getChildNodes().item(i), "Condition/Values");
            if( valuesNode != null && valuesNode.hasChildNodes() )
            {
              NodeList nodeList = valuesNode.getChildNodes();
              Node valueNode;

              int index = 0;

              if( originOperator.equals("IN") || originOperator.equals("NOTIN") )
                ivalue = new JSONArray();

              for(int j=0;j<nodeList.getLength();j++)
              {
                valueNode = nodeList.item(j);
                if( valueNode.getNodeName().equals("value") )
                {
                  if( originOperator.equals("BETWEEN")  )
                  {
                    if( index == 0 ) {
                        ivalue = new JSONObject();
                        ((JSONObject) ivalue).put("$gt", readMongoValue(valueNode, itemtype, operator, isSqlValue));
                    } else if( index == 1 )
                        ((JSONObject) ivalue).put("$lt", readMongoValue(valueNode, itemtype, operator, isSqlValue));
                  }
                  else if( originOperator.equals("IN") || originOperator.equals("NOTIN") )
                  {
                      ((JSONArray) ivalue).add(readMongoValue(valueNode, itemtype, operator, isSqlValue));
                  }
                  else
                  {
                    if( index == 0 )
                        value = readMongoValue(valueNode, itemtype, operator, isSqlValue);
                  }

                  index++;
                }
              }
            }
          }

          if( operator.equals("=") )
          {
              group.put(key, value);

              filterConditions.add(group);
          }
          else if( originOperator.equals("BETWEEN") )
          {
             if( ivalue != null ) {
                 group.put(key, ivalue);

                 filterConditions.add(group);
             }
          }
          else if( originOperator.equals("LIKE") )
          {
            JSONObject subQueryConditionValue = new JSONObject();
            subQueryConditionValue.put(operator, "*" + value + "*");
            subQueryConditionValue.put("$options", "i");
            group.put(key, subQueryConditionValue);

            filterConditions.add(group);
          }
          else
          {
              JSONObject subQueryConditionValue = new JSONObject();
              if( ivalue != null )
                  subQueryConditionValue.put(operator, ivalue);
              else
                  subQueryConditionValue.put(operator, value);

              group.put(key, subQueryConditionValue);

              filterConditions.add(group);
          }
        }

      if( filterConditions.size() > 0 )
      {
        if( filterConditions.size() > 1 )
        {
          JSONArray andArray = new JSONArray();
          for(int i=0;i<filterConditions.size();i++)
            andArray.add(filterConditions.get(i));
          query.put("$and", andArray);
        }
        else
        {
          JSONObject eltCondition = filterConditions.get(0);
          Iterator it = eltCondition.keys();

          while( it.hasNext() ) {
              String tmpKey = (String) it.next();

              query.put(tmpKey, eltCondition.get(tmpKey));
          }
        }
      }

      if( filterGroups.size() > 0 )
      {
        if( filterGroups.size() > 1 )
        {
          JSONArray orArray = new JSONArray();
          for(int i=0;i<filterGroups.size();i++)
            orArray.add(filterGroups.get(i));
          query.put("$or", orArray);
        }
        else
        {
          JSONObject eltGroup = filterGroups.get(0);
          Iterator it = eltGroup.keys();

          while( it.hasNext() ) {
              String tmpKey = (String) it.next();

              query.put(tmpKey, eltGroup.get(tmpKey));
          }
        }
      }
    }

    return filterGroups;
  }

  private List<FilterCondition> parseFilterNodes(Connection conn, UserContext userContext, Node node)
  throws Exception
  {
    List<FilterCondition> filters = new ArrayList<FilterCondition>();

    if( node != null && node.hasChildNodes() )
    {
      List<Node> nodeList = XmlDocument.getChildElements(node);

      for (int i = 0; i < nodeList.size(); i++) {
        Node eltNode = nodeList.get(i);
        FilterCondition filterCondition = new FilterCondition();
        filterCondition.nodeName = nodeList.get(i).getNodeName();

        filters.add(filterCondition);

        if (filterCondition.nodeName.equals("FilterGroup")) {
          List<FilterCondition> subFilterGroup = parseFilterNodes(conn, userContext, eltNode);

          if (subFilterGroup != null) {
            filterCondition.addChildren(subFilterGroup);
          }
        }
        else if( filterCondition.nodeName.equals("Condition") ) {

          String operator = XmlDocument.getAttribute(eltNode, "operator");

          operator = QueryBuilder.toSqlOperator(operator, "T".equals(XmlDocument.getAttribute(eltNode, "opisnot")));

          filterCondition.operator = operator;

          String itemtype = "";

          boolean isSqlValue = false;
          if( XmlDocument.getAttribute(eltNode, "issqlvalue").equals("T") )
            isSqlValue = true;

          filterCondition.sqlValue = isSqlValue;

          Node node_items = XmlDocument.selectNode(eltNode, "Condition/items");
          if( node_items != null && node_items.hasChildNodes() )
          {
            Properties eltItemProps;
            FilterItem filterItem;

            List<Node> itemNodes = XmlDocument.getChildrenByName(node_items, "item");

            for(int j=0;j<itemNodes.size();j++)
            {
              eltItemProps = XmlDocument.getAttributes(itemNodes.get(j));
              filterItem = new FilterItem(conn, context2, userContext, eltItemProps, "filter", mode, dateFormat, 0, true);
              boolean isValid = filterItem.validate(conn, userContext, context2, alias2);

              if( filterItem.itemType == 17 ) {
                  itemtype = "NUMBER";
              } else
                  itemtype = filterItem.dataType;

              if( isValid )
                filterCondition.addItem(filterItem);
            }

            Node nodel_items = XmlDocument.selectNode(eltNode, "Condition/l_items");
            if( nodel_items != null && nodel_items.hasChildNodes() )
            {
                List<Node> lItemNodes = XmlDocument.getChildrenByName(nodel_items, "item");

                for(int j=0;j<lItemNodes.size();j++)
                {
                  eltItemProps = XmlDocument.getAttributes(lItemNodes.get(j));
                  filterItem = new FilterItem(conn, context2, userContext, eltItemProps, "filter", mode, dateFormat, 0, true);
                  boolean isValid = filterItem.validate(conn, userContext, context2, alias2);

                  if( isValid )
                    filterCondition.addValueItem(filterItem);
                }
            }

            Node node_Value = XmlDocument.selectNode(eltNode, "Condition/Values");

            if( node_Value != null ) {
              String valuetype = XmlDocument.getAttribute(node_Value, "valuetype");
              filterCondition.valueType = valuetype;
            }

            if( node_Value != null && node_Value.hasChildNodes() )
            {
              NodeList nodeList2 = node_Value.getChildNodes();
              Node valueNode;
              String value;

              for(int j=0;j<nodeList2.getLength();j++)
              {
                valueNode = nodeList2.item(j);
                if( valueNode.getNodeName().equals("value") )
                {
                  value = formatNodeValue(valueNode, itemtype, operator, isSqlValue);

                  filterCondition.addValue(value, null, null);
                }
              }
            }
          }
        }
      }
    }

    return filters;
  }

  private String buildSqlWhere(Connection conn, UserContext userContext, List<FilterCondition> filterNodes)
  {
    FilterCondition filterCondition;
    String whereGroup = "";
    String subwhere = "";

    if( filterNodes != null && filterNodes.size() > 0 )
    {
      List<String> groupWhereList = new ArrayList<String>();
      List<String> subWhereList = new ArrayList<String>();

      for(int i=0;i<filterNodes.size();i++)
      {
        filterCondition = filterNodes.get(i);

        if( filterCondition.getType().equals("FilterGroup") ) {
          for(int j=0;j<filterCondition.children.size();j++)
          {
            subwhere = buildSqlWhere(conn, userContext, filterCondition.children.get(j));
            if( subwhere != "" )
            {
              if( subwhere.charAt(0) != '(' && subwhere.charAt(subwhere.length() - 1) != ')' )
                subwhere = "(" + subwhere + ")";

              groupWhereList.add(subwhere);
            }
          }
        }
        else if( filterCondition.getType().equals("Condition") )
        {
          subwhere = "";
          String columnExpression = "";
          String operator = filterCondition.operator;

          if( filterCondition.items.size() > 0 )
          {
            // left part
            if( filterCondition.items.size() > 0 )
              columnExpression = buildItemExpression(conn, userContext, filterCondition.items.get(0), true);
            subwhere = columnExpression + " " + operator + " ";

            if ( "field".equals(filterCondition.valueType) ) {
              if( filterCondition.valueItems.size() > 0 ) {
                FilterItem filterItem;
                String itemsql = "";
                int index = 0;

                for(int j=0;j<filterCondition.valueItems.size();j++)
                {
                  filterItem = filterCondition.valueItems.get(j);
                  String value = null;

                  if( operator.equals("BETWEEN") || operator.equals("NOT BETWEEN") )
                  {
                    itemsql = buildItemExpression(conn, userContext, filterItem, true);

                    if( index == 0 )
                      subwhere += itemsql + " AND ";
                    else if( index == 1 )
                      subwhere += itemsql;
                  }
                  else if( operator.equals("IN") || operator.equals("NOT IN") )
                  {
                    itemsql = buildItemExpression(conn, userContext, filterItem, true);

                    subwhere += "(" + itemsql + ")";

                    break;
                  }
                  else
                  {
                    itemsql = buildItemExpression(conn, userContext, filterItem, true);
                    subwhere += itemsql;
                  }

                  index++;
                }
              }
            } else {
              if( filterCondition.values.size() > 0 )
              {
                String value = null;
                String itemsql = "";
                int index = 0;

                for(int j=0;j<filterCondition.values.size();j++)
                {
                  itemsql = filterCondition.values.get(j).toSql();

                  if( operator.equals("BETWEEN") || operator.equals("NOT BETWEEN") )
                  {
                    // a raw SQL value is appended once, as it is
                    if ( filterCondition.sqlValue ) {
                        subwhere += itemsql;

                        break;
                    } else if( index == 0 )
                      subwhere += itemsql + " AND ";
                    else if( index == 1 )
                      subwhere += itemsql;
                  }
                  else if( operator.equals("IN") || operator.equals("NOT IN") )
                  {
                    if( index == 0 )
                      subwhere += "(" + itemsql;
                    else
                      subwhere += ", " + itemsql;
                  }
                  else
                  {
                    if( index == 0 )
                      subwhere += itemsql;
                  }

                  index++;
                }

                if( operator.equals("IN") || operator.equals("NOT IN") )
                  subwhere += ") ";
              }
            }

          }
          subWhereList.add(subwhere);
        }
      }

      if( subWhereList.size() > 0 )
      {
        String tmpwhere = "";

        for(int i=0;i<subWhereList.size();i++)
          if( i == 0 ) {
              tmpwhere = subWhereList.get(i);
          } else {
              tmpwhere += " AND " + subWhereList.get(i);
          }

        if( tmpwhere != "" && tmpwhere.charAt(0) != '(' && tmpwhere.charAt(tmpwhere.length() - 1) != ')' )
          tmpwhere = "(" + tmpwhere + ")";

        whereGroup = tmpwhere;
      }

      if( groupWhereList.size() > 0 )
      {
        String tmpwhere = "";

        for(int i=0;i<groupWhereList.size();i++)
          if( i == 0 ) {
              tmpwhere = groupWhereList.get(i);
          } else {
              tmpwhere += " OR " + groupWhereList.get(i);
          }

        if( whereGroup == "" )
        {
          if( tmpwhere.charAt(0) != '(' && tmpwhere.charAt(tmpwhere.length() - 1) != ')' )
            whereGroup = "(" + tmpwhere + ")";
          else
            whereGroup = tmpwhere;
        }
        else
          whereGroup = "(" + whereGroup + " AND " + "(" + tmpwhere + ")" + ")";
      }
    }

    return whereGroup;
  }

  private String toQualifiedName(String qualifiedName)
  {
    String qualified = "";
    String[] arr = qualifiedName.split("/");

    qualified = arr[2] + "." + arr[3] + "." + arr[4];

    return qualified;
  }

  private ColumnType findOrAddItem(Connection conn, UserContext userContext, String elementName, String tableAlias, String defaultTableName, int itemType, String[] strdb)
  {
    ColumnType table;

    if (tableAlias == null || tableAlias.equals("") || 
    		tableAlias.equals(defaultTableName)) {
      tableAlias = "";
    }
    
    String key = elementName + "#" + itemType;
    if( !resolved.containsKey(key) )
    {
      if( columnTableMap.containsKey(key) ) {
          table = columnTableMap.get(key);
      } else {
          table = new ColumnType(conn, dbType2, userContext, context2, elementName, strdb);
          table.itemType = itemType;
          columnTableMap.put(key, table);
          tables.add(table);
          table.alias = "n" + nextIndex();
      }

      resolved.put(key, table);
    }
    else
      table = resolved.get(key);

    return table;
  }

  private String toMongoOperator(String query)
  {
    String op = query;

    if( query.equals("EQUAL") )
      op = "=";
    else if( query.equals("LTE") )
      op = "$lte";
    else if( query.equals("LT") )
      op = "$lt";
    else if( query.equals("GTE") )
      op = "$gte";
    else if( query.equals("GT") )
      op = "$gt";
    else if( query.equals("BETWEEN") )
      op = "BETWEEN";
    else if( query.equals("IN") )
      op = "$in";
    else if( query.equals("NOTIN") )
      op = "$nin";
    else if( query.equals("LIKE") )
      op = "$regex";
    else if( query.equals("") )
      op = "=";

    return op;
  }

  public static String toSqlOperator(String query, boolean isNot)
  {
    String op = query;

    if( query.equals("EQUAL") || query.equals("EQ") )
      op = isNot ? "<>" : "=";
    else if( query.equals("LTE") )
      op = isNot ? ">" : "<=";
    else if( query.equals("LT") )
      op = isNot ? ">=" : "<";
    else if( query.equals("GTE") )
      op = isNot ? "<" : ">=";
    else if( query.equals("GT") )
      op = isNot ? "<=" : ">";
    else if( query.equals("BETWEEN") )
      op = isNot ? "NOT BETWEEN" : "BETWEEN";
    else if( query.equals("IN") )
      op = isNot ? "NOT IN" : "IN";
    else if( query.equals("NOTIN") )
      op = isNot ? "IN" : "NOT IN";
    else if( query.equals("LIKE") )
      op = isNot ? "NOT LIKE" : "LIKE";
    else if( query.equals("IS") )
      op = isNot ? "IS NOT" : "IS";
    else
      op = isNot ? "<>" : "=";

    return op;
  }

  public static String toSqlOperatorFromCode(int op)
  {
    String operator = null;

    if( op == 1 )
      operator = "=";
    else if( op == 2 )
      operator = ">=";
    else if( op == 3 )
      operator = ">";
    else if( op == 4 )
      operator = "<=";
    else if( op == 5 )
      operator = "<";
    else if( op == 6)
      operator = "IN";
    else if( op == 7 )
      operator = "LIKE";
    else if( op == 8 )
      operator = "BETWEEN";
    else if( op == 9)
      operator = "NOT IN";

    return operator;
  }

  private Object readMongoValue(Node node_Value, String itemtype, String operator, boolean isSqlValue)
  {
    String valuetype = null;
    String value = "";
    Object query = null;

    Properties properties = XmlDocument.getAttributes(node_Value);
    valuetype = properties.getProperty("valuetype");

    if( valuetype == null )
      valuetype = "";

    if( node_Value.hasChildNodes() )
    {
      Node node = XmlDocument.selectNode(node_Value, "value/code");

      if( node != null )
        value = XmlDocument.getText(node);
      else
        value = XmlDocument.getText(XmlDocument.selectNode(node_Value, "value/value"));

      if( value == null )
        value = "";
    }

    query = convertValue(value, itemtype, operator, isSqlValue);

    return query;
  }

  // convert string to mongo query value
  private Object convertValue(String strValue, String itemtype, String operator, boolean isSqlValue)
  {
    String value = null;
    Object query = null;
    String type = itemtype;
    int idx = 0;
    value = strValue;

    switch( idx = typeCode(type.toUpperCase()) )
    {
      case 2:
        if( value.length() > 0 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'' )
        {
          if( operator.equals("LIKE") )
            value = "'" + value.substring(1, value.length() - 1) + "'";
          else
            value = value.substring(1, value.length() - 1);
        }
        break;
      default:
        if( value.length() > 0 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'' )
        {
          value = value.substring(1, value.length() - 1);
          if( value.indexOf("'") > -1 )
            value = value.replace("'", "''");
          if( !isSqlValue )
          {
              value = "'" + value + "'";
          }
        }
        else
        {
          if( value.indexOf("'") > -1 )
            value = value.replace("'", "''");
          if( !isSqlValue )
          {
            value = "'" + value + "'";
          }
        }
        break;
    }

    if( (value != null) && (idx == 2) )
    {
      Object number = NumberParser.toDouble(value);
      if( !Double.isNaN( ((Double) number).doubleValue() ) ) {
        query = number;
      } else
        query = value;
    }
    else
      query = value;

    return query;
  }

  private String formatNodeValue(Node node_Value, String itemtype, String operator, boolean isSqlValue)
  {
    String valuetype = null;
    String value = "";

    Properties properties = XmlDocument.getAttributes(node_Value);
    valuetype = properties.getProperty("valuetype");

    if( valuetype == null )
      valuetype = "";

    if( node_Value.hasChildNodes() )
    {
      Node node = XmlDocument.selectNode(node_Value, "value/code");

      if( node != null )
        value = XmlDocument.getText(node);
      else
        value = XmlDocument.getText(XmlDocument.selectNode(node_Value, "value/value"));

      if( value == null )
        value = "";
    }

    value = quoteValue(value, itemtype, operator, isSqlValue);

    return value;
  }
}
