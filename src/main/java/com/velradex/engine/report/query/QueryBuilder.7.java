package com.velradex.engine.report.query;

import com.velradex.engine.model.Cell2;
import com.velradex.metaobject.ConstantParam;
import com.velradex.metaobject.FilterCondition;
import com.velradex.metaobject.FilterItem;
import com.velradex.pivot.FilterSet;
import com.velradex.engine.report.pivot.Pivot;
import com.velradex.content.UserContext;
import com.velradex.util.XmlDocument;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class QueryBuilder {
	private static final Logger log = LoggerFactory.getLogger(QueryBuilder.class);
	public static final int BASE_TYPE = 4;
	// Constant parameters collected while reading the report, by name.
	public Map<String, ConstantParam> constants = new HashMap<String, ConstantParam>();
	public int depth = 0;

	private String aliasKeyword = " AS ";

	public String queryText;
	public String queryName;
	public Node rootNode;
	public Node currentNode;
	public String sourceName;
	public int mode = 0;
	public String alias2 = null;
	public ColumnRef filter = null;
	public ColumnRef altRef = null;
	public ColumnRef context = null;
	public ColumnRef currentQuery = null;
	public FilterSet filters = null;

	private Pivot context2;

	private String dateFormat;
	private Map<String, Cell2> columnTableMap;
	private List<Cell2> tables;
	private int dbType2;
	private boolean useAliases = true;

	private List<JSONObject> jsonFilters;

	private int dataQueryMode = 0;

	private List<FilterCondition> andFilters = null;
	private List<List<FilterCondition>> groupConditions = null;
	private List<FilterCondition> extraConditions = null;
	private List<FilterItem> measureFilters = null;
	private final int offset = 0;

	// Finds the chain of joins leading from source to target over the model's tables.
	private List<List<JoinCondition>> searchJoinPaths(Cell2 source, Cell2 target, List<Cell2> main, List<Cell2> alltables) {

		log.info(" ***** searching path : " + source.caption + " : " + target.caption);

		// Resets every table of the model, not only those passed in, so a previous search leaves
		// no distances behind.
		for (int mi = 0; mi < tables.size(); mi++) {
			Cell2 any = (Cell2) tables.get(mi);
			any.distance = Double.POSITIVE_INFINITY;
			any.reset();

			String anyKey = any.getKey();

			// The loop runs backwards so removing a join with a missing side does not skip the
			// next entry.
			for (int z = any.joins.size() - 1; z >= 0; z--) {
				if ((any.joins.get(z).right == null) || (any.joins.get(z).left == null)) {
					any.joins.remove(any.joins.get(z));
					continue;
				}
				Cell2 neighbour = null;
				String leftKey = any.joins.get(z).left.getKey();
				String rightKey = any.joins.get(z).right.getKey();
				if (leftKey.equals(anyKey)) {
					neighbour = any.joins.get(z).right;
				} else if (rightKey.equals(anyKey)) {
					neighbour = any.joins.get(z).left;
				}
				any.addEdge(neighbour, 10);
			}
		}

		Set<String> tableKeys = new HashSet<String>();
		for (int mi = 0; mi < alltables.size(); mi++) {
			Cell2 any = (Cell2) alltables.get(mi);
			String anyKey = any.getKey();
			tableKeys.add(anyKey);
		}

		relaxDistances(source, target, tableKeys);

		List<Cell2> modelPath = tracePath(target, source);

		for (int step = 0; step < modelPath.size(); step++) {
			log.info("QE : (ModelPath) : " + (modelPath.get(step)).caption + "#"
					+ (modelPath.get(step)).instance);
		}

		List<List<JoinCondition>> paths = new ArrayList<List<JoinCondition>>();
		List<JoinCondition> path = new ArrayList<JoinCondition>();

		// With an empty traced path this loop does not run, and the result holds a single empty
		// path.
		for (int mon = 0; mon < modelPath.size() - 1; mon++) {
			Cell2 from = (Cell2) modelPath.get(mon);
			Cell2 to = (Cell2) modelPath.get(mon + 1);
			String fromKey = from.getKey();
			String toKey = to.getKey();

			for (int z = 0; z < from.joins.size(); z++) {
				JoinCondition join = (JoinCondition) from.joins.get(z);
				String leftKey = join.left.getKey();
				String rightKey = join.right.getKey();
				// A join stored from→to ends the scan, but reversed joins do not, so one step can
				// add several conditions.
				if (leftKey.equals(fromKey) && rightKey.equals(toKey)) {
					path.add(join);
					break;
				}
				if (rightKey.equals(fromKey) && leftKey.equals(toKey)) {
					path.add(join);
				}
			}

		}

		paths.add(path);
		return paths;
	}

	// True when the join links two different cells of the list.
	private boolean bridgesListedTables(JoinCondition join, List<Cell2> cells) {
		boolean found = false;

		for (int c = 0; c < cells.size(); c++) {
			if (join.left.tableId.equals(cells.get(c).tableId)) {
				for (int c2 = 0; c2 < cells.size(); c2++) {
					// The cells are compared by index rather than table id, so two instances of
					// the same table count as different cells.
					if (c == c2) {
						continue;
					}
					if (join.right.tableId.equals(cells.get(c2).tableId)) {
						found = true;
						break;
					}
				}
			} else if (join.right.tableId.equals(cells.get(c).tableId)) {
				for (int c2 = 0; c2 < cells.size(); c2++) {
					if (c == c2) {
						continue;
					}
					if (join.left.tableId.equals(cells.get(c2).tableId)) {
						found = true;
						break;
					}
				}
			}
			if (found) {
				break;
			}
		}
		return found;
	}

	private static final int JOIN_INNER = 0;
	private static final int JOIN_LEFT = 2;
	private static final int JOIN_RIGHT = 3;
	private static final int JOIN_FULL = 4;
	private static final int JOIN_NATURAL = 5;

	private int joinTypeCode(String type) {
		int code = JOIN_INNER;
		// The match ignores case and needs the full text; null, "LEFT" or any other value gives an
		// inner join.
		String norm = (type == null) ? "" : type.toUpperCase();
		if (norm.equals("RIGHT OUTER"))
			code = JOIN_RIGHT;
		else if (norm.equals("LEFT OUTER"))
			code = JOIN_LEFT;
		else if (norm.equals("FULL OUTER"))
			code = JOIN_FULL;
		else if (norm.equals("NATURAL"))
			code = JOIN_NATURAL;
		return code;
	}

	// A side other than 0 swaps the direction of the outer joins.
	private String joinKeyword(int joinType, int side) {
		String kw = null;
		switch (joinType) {
		case JOIN_LEFT:
			kw = (side == 0) ? "LEFT OUTER JOIN" : "RIGHT OUTER JOIN";
			break;
		case JOIN_RIGHT:
			kw = (side == 0) ? "RIGHT OUTER JOIN" : "LEFT OUTER JOIN";
			break;
		case JOIN_FULL:
			kw = "FULL JOIN";
			break;
		case JOIN_NATURAL:
			kw = "NATURAL JOIN";
			break;
		default:
			break;
		}
		if (kw == null) {
			kw = "INNER JOIN";
		}
		return kw;
	}

	// Builds the FROM / JOIN text for one table of the join path.
	private String buildJoinClause(int mm2, Cell2 t2, List<JoinCandidate> path, List<JoinCandidate> paths, Map<String, Cell2> tables, String[] qt) {
		Cell2 t3;
		int J = JOIN_INNER;
		String dateJoin = "";
		if (mm2 == 0) {
			// Cells of type 72 carry SQL text and are written as a parenthesised derived table
			// with an alias.
			if (t2.type == 72) {
				dateJoin += "\t(" + t2.sql + ")" + aliasKeyword + t2.alias + "\n";
			} else {
				dateJoin += "\t" + t2.tableName + " " + t2.alias + "\n";
			}
		} else {
			JoinCondition jR = (path.get(0)).join;
			int jt = 0;
			// When t2 is the left side of the join it stands after the JOIN keyword, so the outer
			// direction is flipped: a stored LEFT OUTER join becomes RIGHT OUTER JOIN t2.
			if (jR.left.getKey().equals(t2.getKey())) {
				jt = 1;
			}

			J = joinTypeCode(jR.joinType);
			dateJoin += "\t ";
			dateJoin += joinKeyword(J, jt);
			dateJoin += " ";

			if (t2.type == 72) {
				dateJoin += "(" + t2.sql + ")" + aliasKeyword + t2.alias;
			} else {
				dateJoin += t2.tableName + " " + t2.alias;
			}
			if (J != JOIN_NATURAL) {
				dateJoin += " on ";
			}
		}

		t3 = null;

		for (int mm = 0; mm < path.size(); mm++) {
			JoinCondition jR = (JoinCondition) path.get(mm).join;

			if (mm2 > 0) {
				if ((paths != null) && (paths.size() > 0)) {
					// Every candidate holding this join is dropped from paths, so the leftover
					// scan below and later tables never emit it a second time.
					for (int a = paths.size() - 1; a >= 0; a--) {
						if (paths.get(a).join.equals(jR)) {
							paths.remove(a);
						}
					}
				}
			}

			int dbid = 0;

			String columnA = null;
			String swfA = null;

			String columnB = null;
			String swfB = null;

			String str0;

			if (jR.left.alias.equals(t2.alias)) {
				t3 = (Cell2) jR.right;
				columnA = jR.leftColumn;
				swfA = jR.leftFormat;

				columnB = jR.rightColumn;
				swfB = jR.rightFormat;
			} else {
				t3 = (Cell2) jR.left;
				columnA = jR.rightColumn;
				swfA = jR.rightFormat;

				columnB = jR.leftColumn;
				swfB = jR.leftFormat;

				dbid = 1;
			}

			// A column name with a space is wrapped in the quote pair qt[0] and qt[1] unless it
			// already starts and ends with them, so qt must hold two non-empty strings.
			if ((columnA != null) && (columnA.indexOf(" ") > -1)) {
				if (!((columnA.charAt(0) == qt[0].charAt(0)) && (columnA
						.charAt(columnA.length() - 1) == qt[1].charAt(0)))) {
					columnA = qt[0] + columnA + qt[1];
				}
			}
			if ((columnB != null) && (columnB.indexOf(" ") > -1)) {
				if (!((columnB.charAt(0) == qt[0].charAt(0)) && (columnB
						.charAt(columnB.length() - 1) == qt[1].charAt(0)))) {
					columnB = qt[0] + columnB + qt[1];
				}
			}

			// The {FIELD} placeholder takes alias.column. For example, "UPPER({FIELD})" with alias
			// a and column x gives "UPPER(a.x)".
			if ((swfA != null) && !(swfA.equals(""))) {
				str0 = swfA.replaceAll("\\{FIELD\\}", t2.alias
						+ "." + columnA);
			} else {
				str0 = t2.alias + "." + columnA;
			}

			String str1;

			if ((swfB != null) && !(swfB.equals(""))) {
				str1 = swfB.replaceAll("\\{FIELD\\}", t3.alias
						+ "." + columnB);
			} else {
				str1 = t3.alias + "." + columnB;
			}

			// Only the first table of the whole path emits its neighbour t3 as well, so the first
			// clause names two tables and the later calls add one table each.
			if ((mm2 == 0) && (mm == 0)) {
				J = joinTypeCode(jR.joinType);

				dateJoin += "\t";
				dateJoin += joinKeyword(J, dbid) + " ";

				if (t3.type == 72) {
					dateJoin += "(" + t3.sql + ")" + aliasKeyword + t3.alias;
				} else {
					dateJoin += t3.tableName + " " + t3.alias;
				}

				if (J != JOIN_NATURAL) {
					dateJoin += " on ";
				}
			}

			// Several conditions for one step are joined with AND; natural joins get no ON text at
			// all.
			if ((mm > 0) && (J != JOIN_NATURAL)) {
				dateJoin += " AND ";
			}
			if (J != JOIN_NATURAL) {
				dateJoin += str0 + "=" + str1 + "\n";
			}
		}

		// Leftover candidates linking t2 to a table already in the tables map (keyed
		// tableId#instance) become extra AND conditions and are removed, so each is used once.
		if ((mm2 > 0) && (paths != null) && (paths.size() > 0) && (J != JOIN_NATURAL)) {
			for (int a = paths.size() - 1; a >= 0; a--) {
				JoinCondition jR = ((JoinCandidate) paths.get(a)).join;

				String str0 = jR.right.tableId + "#" + jR.right.instance;
				String str1 = jR.left.tableId + "#" + jR.left.instance;

				if ((jR.left.equals(t2) && tables.containsKey(str0))
						|| (jR.right.equals(t2) && tables
								.containsKey(str1))) {

					dateJoin += (" AND " + jR.left.alias + "." + jR.leftColumn + "=" + jR.right.alias + "." + jR.rightColumn);
					paths.remove(a);
				}
			}
		}


		// A cell whose path has a parent segment adds its own condition when that parent is t2 or
		// t3. For example, path "/R/F/N/x" gives parent "/R/F/N", which matches a cell with
		// pathRoot R, pathFolder F and pathName N.
		if (((t2.path != null) && (t2.path.indexOf("/") > -1)) && (t2.condition != null) && (J != JOIN_NATURAL)) {
			String parentPath = t2.path.substring(0, (t2.path.lastIndexOf("/")));
			if (modelPathKey(t2).equals(parentPath) || ((t3 != null) && modelPathKey(t3).equals(parentPath))) {
				dateJoin += (" AND " + buildWhereCondition(t2));
			}
		}
		if (((t3 != null) && (t3.path != null)) && (t3.path.indexOf("/") > -1) && (t3.condition != null) && (J != JOIN_NATURAL)) {
			String parentPath = t3.path.substring(0, (t3.path.lastIndexOf("/")));
			if (modelPathKey(t3).equals(parentPath) || modelPathKey(t2).equals(parentPath)) {
				dateJoin += (" AND " + buildWhereCondition(t3));
			}
		}
		return dateJoin;
	}

	private String modelPathKey(Cell2 t) {
		return "/" + t.pathRoot + "/" + t.pathFolder + "/" + t.pathName;
	}

	// Returns the first join that both cells hold, or null.
	private JoinCondition findSharedJoin(Cell2 first, Cell2 second) {
		JoinCondition jR = null;

		for (int m = 0; m < first.joins.size(); m++) {
			for (int j = 0; j < second.joins.size(); j++) {
				if (((JoinCondition) first.joins.get(m)).getKey().equals((second.joins.get(j)).getKey())) {
					return (JoinCondition) first.joins.get(m);
				}
			}
		}
		return jR;
	}

	private List<FilterCondition> readFilterNodes(Connection lC, UserContext userContext, Node baseNode) throws Exception {
		List<FilterCondition> list = new ArrayList<FilterCondition>();
		Map<String, FilterCondition> seenItems = new HashMap<String, FilterCondition>();

		// A missing or childless node yields an empty list.
		if ((baseNode == null) || !baseNode.hasChildNodes()) {
			return list;
		}
		List<Node> nodes = XmlDocument.getChildElements(baseNode);

		for (int c0 = 0; c0 < nodes.size(); c0++) {
			Node baseNode0 = (Node) nodes.get(c0);
			String name = XmlDocument.getElementName(baseNode0);

			if (name.equals("FilterData")) {
				List<Node> nodesL1 = XmlDocument.getChildElements(baseNode0);

				if (nodesL1.size() > 0) {
					FilterCondition fC0 = new FilterCondition();
					fC0.name = XmlDocument.getElementName(baseNode0);
					list.add(fC0);

					for (int c1 = 0; c1 < nodesL1.size(); c1++) {
						Node baseNodeL1 = (Node) nodesL1.get(c1);
						String nameL1 = baseNodeL1.getNodeName();
						if (nameL1.equals("FilterCell") || nameL1.equals("Filter")) {
							FilterCondition fC1 = new FilterCondition();
							fC1.name = nameL1;
							fC0.add(fC1);

							List<Node> nodesL2 = XmlDocument.getChildElements(baseNodeL1);


							for (int c2 = 0; c2 < nodesL2.size(); c2++) {
								String appendix = "";
								if (nameL1.equals("FilterCell")) {
									appendix = c1 + "_" + c2;
								}
								Node baseNodeL2 = (Node) nodesL2.get(c2);
								String nameL2 = XmlDocument.getElementName(baseNodeL2);

								if (nameL2.equals("Row") || nameL2.equals("Column")) {
									Properties pL2 = XmlDocument.getAttributes(baseNodeL2);
									String type = pL2.getProperty("type");

									// Prompt and view selector rows add no condition. They only
									// record constants named by the row and by name_code or
									// name_value.
									if ((type != null) && (type.equals("prompt")
											|| type.equals("viewselector") || "T".equals(pL2.getProperty("useprompt")))) {

										boolean isVS = type.equals("viewselector");

										String key = pL2.getProperty("name");
										String key2st;
										if (isVS) {
											key2st = key + "_code";
										} else {
											key2st = key + "_value";
										}

										ConstantParam param = (ConstantParam) constants.get(key);
										ConstantParam param2st = (ConstantParam) constants.get(key2st);

										String pC = XmlDocument.getValue(baseNodeL2, "code");
										String pV = XmlDocument.getValue(baseNodeL2, "value");

										// The constants map lives on the builder, so values gather
										// across calls and repeated rows append rather than
										// replace.
										if (param == null) {
											param = new ConstantParam(2, key);
											constants.put(param.getName(), param);
										}
										// A view selector stores its value under the plain name
										// and its code under name_code; other prompts store the
										// code under the plain name and the value under
										// name_value.
										if (isVS) {
											param.addValue(pV);
										} else {
											param.addValue(pC);
										}

										if (param2st == null) {
											param2st = new ConstantParam(2, key2st);
											constants.put(param2st.getName(), param2st);
										}
										if (isVS) {
											param2st.addValue(pC);
										} else {
											param2st.addValue(pV);
										}
									} else {
										FilterItem item = new FilterItem(lC, context2, userContext,
												pL2, "filter", mode, dateFormat, 0, true);

										// Rows whose item does not resolve are skipped without
										// leaving any trace in the result.
										if (!item.resolve(lC, userContext, context2, alias2)) {
											continue;
										}
										String operator = pL2.getProperty("operator");
										operator = (operator == null) ? "" : operator;

										// Under FilterCell the position suffix makes every entry
										// unique. Under Filter, entries with the same item key and
										// operator merge into one condition that collects their
										// values.
										String fItemKey = item.key + operator + appendix;
										if (seenItems.containsKey(fItemKey)) {
											FilterCondition fC2 = (FilterCondition) seenItems.get(fItemKey);
											String pC = XmlDocument.getValue(baseNodeL2, "code");
											String pV = XmlDocument.getValue(baseNodeL2, "value");
											String pinfo = XmlDocument.getValue(baseNodeL2, "valueformat");

											Properties pP = item.parseValue(pC, dbType2);
											String vL2 = pP.getProperty("value");


											if ((pP.getProperty("issql").equals("T"))) {
												fC2.addValue(vL2, pV, pinfo).isSql = true;
											} else {
												fC2.addValue(vL2, pV, pinfo);
											}


											// Once a merged condition holds more than one value,
											// an equality or inequality operator is turned into an
											// IN form.
											if (fC2.values.size() > 1) {
												if (fC2.operator.equals("<>")) {

													fC2.operator = (toSqlOperator("IN",
															true));
												} else if (fC2.operator.equals("=")) {

													fC2.operator = toSqlOperator(
															"IN", false);
												}
											}
										} else {
											FilterCondition fC2 = new FilterCondition();
											fC2.name = baseNodeL2.getNodeName();
											fC2.setItem(item);

											fC2.operator = toSqlOperator(operator,
													false);

											String pC = XmlDocument.getValue(baseNodeL2, "code");
											String pV = XmlDocument.getValue(baseNodeL2, "value");
											String pinfo = XmlDocument.getValue(baseNodeL2, "valueformat");
											Properties pP = item.parseValue(pC, dbType2);

											String vL2 = pP.getProperty("value");

											if (!(pP.getProperty("issql").equals("T"))) {
												fC2.addValue(vL2, pV, pinfo);
											} else {
												fC2.addValue(vL2, pV, pinfo).isSql = true;
											}

											seenItems.put(fItemKey, fC2);
											fC1.add(fC2);
										}
									}
								}
								else if (nameL2.equals("measure")) {
									Properties pL2 = XmlDocument.getAttributes(baseNodeL2);
									FilterItem item = new FilterItem(lC, context2, userContext,
											pL2, "filter", mode, dateFormat, 0, true);
									if ((item != null) && (item.column != null)) {
										measureFilters.add(item);
									}
								}
							}

						} else if (nameL1.equals("reportfilter")) {
							// Nested report filters go to groupConditions and not to the returned
							// list.
							List<FilterCondition> rpt2 = parseFilterNodes(lC, userContext, baseNodeL1);
							groupConditions.add(rpt2);
						}
					}
				}
			} else if (name.equals("Filter")) {
				// A top-level Filter element wraps the conditions parsed from its own children.
				FilterCondition fC0 = new FilterCondition();
				fC0.name = name;
				list.add(fC0);
				fC0.addAll(parseFilterNodes(lC, userContext, baseNode0));
			}
		}
		return list;
	}

}
