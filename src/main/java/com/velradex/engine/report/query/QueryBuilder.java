/*
 * Turns a pivot report request into query text for one sheet. The constructor parses the request
 * XML, picks the sheet and its cube, and loads the cube; for ROLAP it also loads the model, its
 * tables and joins, cached per user. It then resolves the pool's dbType and seeds constants.
 * generateQueries runs loadSheet to build PivotQuery objects and generateItemQuery to fill each
 * one with ROLAP SQL (joins found by a shortest-path search over model tables), SQL wrapped around
 * the cube's execute SQL as derived table t__t1_, or a JSON pipeline of $match, $project and
 * $group. Filter lists, table registries and constants are shared fields, so loadFilters must run
 * before applyAllFilters, and item selection before buildFromClause.
 */
package com.velradex.engine.report.query;

import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.engine.adhoc.layout.FilterEditLayout;
import com.velradex.engine.adhoc.pivot.PivotData;
import com.velradex.engine.db.CacheRuleParser;
import com.velradex.engine.model.Criterion;
import com.velradex.engine.model.IdParser;
import com.velradex.engine.model.UdgMapping;
import com.velradex.engine.report.grid.GridSettings;
import com.velradex.metaobject.ModelTable;
import com.velradex.metaobject.ConstantParam;
import com.velradex.metaobject.ConnectionItemParser;
import com.velradex.metaobject.FilterCondition;
import com.velradex.metaobject.QueryItem;
import com.velradex.metaobject.MetaObject;
import com.velradex.pivot.ExecuteParams;
import com.velradex.pivot.FilterParam;
import com.velradex.pivot.FilterSet;
import com.velradex.pivot.ReportItem;
import com.velradex.report.execution.ExecutionContext;
import com.velradex.report.pivot.PivotQuery;
import com.velradex.report.pivot.PivotReportBuilder;
import com.velradex.report.pivot.PivotRequest;
import com.velradex.rpc.igcServer;
import com.velradex.util.ErrorResponse;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.Set;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds SQL query fragments.
 * Turns report filter items into the select and group-by text of a PivotQuery, and expands date
 * macros in clauses for the target database type.
 */
public class QueryBuilder {
    private static final Logger log = LoggerFactory.getLogger(QueryBuilder.class);

    /**
     * Report modes. The constructor sets mode from the cube's meta type through
     * PivotRequest.getReportMode. generateItemQuery sends MODE_NOSQL to the JSON pipeline builder,
     * MODE_EXECUTE_SQL to buildSqlCubeQuery and every other mode to buildRolapQuery. The
     * constructor loads cube data only for MODE_CUBE, MODE_NOSQL and MODE_EXECUTE_SQL.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_CUBE = 1;
    public static final int MODE_EXECUTE_SQL = 2; // single sql source
    public static final int MODE_MCUBE = 3;
    public static final int BASE_TYPE = 4;
    public static final int MODE_NOSQL = 5; // nosql query builder            
    // Constant parameters collected while reading the report, by name.
    public Map<String, ConstantParam> constants = new HashMap<String, ConstantParam>();
	/**
	 * Text placed between a parenthesised subquery table (sourceType 72) and its alias in FROM and
	 * JOIN text; the constructor swaps it for a single space when dbType is 1 to 4.
	 */
	private String aliasKeyword = " AS ";
	/**
	 * Zero-based position of the wanted Sheet among the Pivot's Sheet elements; both
	 * sheet-selection loops reset it to 0 when it is not below the Pivot's child-node count.
	 */
	private int sheetIndex;

    private PivotReportBuilder owner;
    private XmlDocument xmlDocument;
    private XmlDocument modelXml;
    private XmlDocument cubeDocument;
    /**
     * Cube model of a MODE_CUBE report. It is a copy of the user's cached model when that model's
     * updateDate matches, and is otherwise built and cached. It supplies the model tables and
     * joins, the field mappings used for UDG conditions in buildFromClause, prefixSql, and the
     * index floor used by nextIndex.
     */
    private CubeModel cubeModel;
    public Properties fieldProps;
    /**
     * Positions of the extra code columns in the select list, recorded by buildSelectPart from its
     * running dim counter; columnIndexes holds the positions of the sort columns in the same way.
     */
    public List<Integer> codeColumnIndexes;
	public List<Integer> columnIndexes;
    public String pageField;

    /**
     * Copied from the base query only when addRow gave it both a row and a column dimension;
     * columnDimension is later overwritten with the longitude column name when a lat/lng item is
     * selected.
     */
    private String rowDimension;
    private String columnDimension;
    // tables resolved for the current query, keyed by "name#itemType"
    private Map<String, ModelTable> columnTypes;
    /**
     * Tables that contributed a code column in buildSelectPart, keyed by table key;
     * buildFromClause copies them into a list.
     */
    private Map<String, ModelTable> codeJoins;
    /**
     * Tables that contributed a sort column in buildSelectPart, keyed by table key.
     */
    private Map<String, ModelTable> columnMap;

	/**
	 * Execute-SQL column attributes keyed by column uid, read in the constructor from
	 * ExecuteSQL/columns; resolveAlias fills an empty item alias from the entry's alias attribute.
	 * Stays null outside MODE_EXECUTE_SQL, and resolveAlias then returns the item's own alias.
	 */
	private Map<String, Properties> aliasProps;

    public String poolName;
    /**
     * SQL text of the cube's ExecuteSQL node; generateItemQuery puts it into query.sqlText so that
     * buildSqlCubeQuery can wrap it as derived table t__t1_.
     */
    private String executeSql;
    /**
     * Every table this builder knows, keyed by the cube tables' getKey or by elementName#itemType
     * for tables created in findOrAddItem. Unlike columnTypes it is not limited to the current
     * query; buildWhereCondition resolves a condition's table here by tableId#position.
     */
    private Map<String, ModelTable> columnTableMap;
    /**
     * All model tables in model order, plus those created by findOrAddItem; searchJoinPaths
     * rebuilds the edge graph of each before a path search, and buildFromClause emits joins in
     * this order.
     */
    private List<ModelTable> tables;
    /**
     * Cube joins plus the joins buildSelectPart creates between an item table and a second
     * instance of its root table; findJoinPath resets the search state of both ends of each join
     * before every search.
     */
    private List<JoinCondition> joinEdges;

    /**
     * Set to true when a latitude/longitude pair is selected.
     */
    public boolean dirty = false;
    /**
     * Result limit of the sheet, taken from the resultlimit attribute and truncated to an int.
     */
    public int depth = 0;
	/**
	 * Readable form of the last buildFilterClauses result, the where label followed by the time
	 * label.
	 */
	public String alias;
	private String dateFormat;
	public String resultUid;
    public Node sheetNode;
	public Node rootNode;
	public String entryName;
	public int mode = QueryBuilder.MODE_NONE;
    public String cubeUid = null;
    /**
     * Tree filters loaded by loadSheet: filter from Sheet/Filter, altRef from Sheet/HavingFilter,
     * treeFilter and globalHavingFilter from the dfilter Filter and HavingFilter, and currentQuery
     * from the first sheet's Filter of a drill report. Each loaded tree also registers its level
     * members as constants.
     */
    public TreeFilter filter = null;
	public TreeFilter altRef = null;
	public TreeFilter treeFilter = null;
	public TreeFilter globalHavingFilter = null;
	public TreeFilter currentQuery = null;
	/**
	 * FilterSet of the sheet, created by loadSheet whenever a sheet is found; the AuxFilter and
	 * DashboardFilter nodes load into it.
	 */
	public FilterSet filters = null;

    private JSONObject jsonFilter;
    /**
     * Non-empty JSON filter objects collected by addJsonFilter during one buildMatchQuery call;
     * when there are several, they are combined under $and.
     */
    private List<JSONObject> jsonFilters;

    /**
     * Queries built by loadSheet: one for data query modes 0 and 1, one clone per report item for
     * mode 2, and none for other modes.
     */
    public List<PivotQuery> queries;
    private Properties sheetProps = null;
    /**
     * Database type code of the pool; it selects identifier quotes, date macro forms, value
     * escaping and the alias keyword.
     */
    private int dbType;
    private String executeSqlPool;
    /**
     * dbtype attribute of the cube's nosql node, read in the constructor and again by
     * generateItemQuery.
     */
    private String nosqlDbType = null;
    /**
     * Parsed filter lists. conditions holds the last applied security filter, columnItems the
     * Sheet/Filter, andFilters and dashboardHavingConditions the dfilter Filter and HavingFilter,
     * aggregates the Sheet/AuxFilter, and extraItems the Sheet/PromptFilter. loadFilters fills
     * most of them, and applyAllFilters turns them into WHERE and HAVING text.
     */
    private List<FilterCondition> conditions = null;
    private List<FilterCondition> columnItems = null;
    private List<FilterCondition> whereConditions = null;
    private List<FilterCondition> andFilters = null;
    private List<FilterCondition> dashboardHavingConditions = null;
	/**
	 * Reset for each query by generateItemQuery and filled by readFilterNodes when an AuxFilter
	 * contains reportfilter nodes; applyAllFilters ANDs each list onto the WHERE clause
	 * separately.
	 */
	private List<List<FilterCondition>> groupConditions = null;
    private List<FilterCondition> aggregates = null;
    private List<FilterCondition> extraItems = null;
    /**
     * Reset for each query by generateItemQuery; applyAllFilters turns each entry's
     * filterExpression into WHERE text after substituting its children's select expressions.
     */
    private List<QueryItem> columnList = null;
	private static final int TYPE_ROW = 1;
	private static final int DEFAULT_DEPTH = 2;
	private static final int TYPE_MEASURE = 3;
	private static final int TYPE_QUERY = 4;
	private static final int TYPE_SORT = 5;
	private static final int MAX_FILTER_DEPTH = 6;
	private static final int TYPE_FILTER = 7;
	private static final int TYPE_HAVING = 8;
	private static final int TYPE_PROMPT = 9;
	private static final int TYPE_PARAM = 10;
  
	private final int anchorRowIndex = 0;
    private final int anchorColIndex = 1;
	private final int startIndex = 0;
    private final int LEVEL_LIMIT = 2;
	private final int MAX_DEPTH = 3;
	private final int LEVEL_FOUR = 4;
    private final int limitIndex = 5;
    public static final int DEFAULT_TIMEOUT_MS = 8*1000;
    /**
     * Counter behind nextIndex, which names new tables "n" plus the returned number; starting at
     * 20 means the first generated alias is at least n21.
     */
    private int defaultPageSize = 20;
	/**
	 * When false, isFetchAll returns true. fetchall="T", column dimensions, ChartMeasure items,
	 * data query mode 2 and a sheet formula switch it off, and nothing in this class switches it
	 * back on.
	 */
	private boolean useAliases = true;
    /**
     * Value of the dataquerymode attribute as mapped by PivotRequest.getDataQueryMode; loadSheet
     * handles 0, 1 and 2.
     */
    private int dataQueryMode = 0;

	public static final int MAX_LEVELS = 4;

	/**
	 * JSON pipeline of the current NoSQL query, rebuilt by buildMatchQuery; its text becomes
	 * sqlText.
	 */
	private JSONObject pipeline;

	public String currentSql;
	public String sourceRef;
	public String reportUid;
	public int resultCode = 0;
	public String reportName;
	public Node reportNode;
	public String reportPath;
	public String errorMessage = null;
	public TreeFilter rowsRef = null;
	public TreeFilter columnsRef = null;
	public TreeFilter filtersRef = null;
	public TreeFilter dataRef = null;
	public GridSettings gridSettings = null;
	private boolean enabled = true;
	private List<FilterCondition> havingConditions = null;
	private List<FilterCondition> sortConditions = null;
	private List<FilterCondition> joinConditions = null;

	public static final int DEFAULT_LEVEL = 4;
	private int position;
	public String name;
	public int kind = 0;
	public Node documentNode;
	public String sqlText = null;
	public QueryFragment leftFragment = null;
	public QueryFragment rightFragment = null;
	private List<FilterCondition> sheetHavingFilters = null;

    public String cubeName;
    public String cacheKey;
    public String sourceName = null;
    public int status = 0;
    private int queryIndex;

    public String latKey;
    public Node queryNode;

    public ReportFilter primaryFilter = null;
    public ReportFilter secondaryFilter = null;
    public ExecutionContext executionContext = null;
    private QueryContext queryContext = null;
    private PivotData deData;
    private int count;
    public String queryName;
    public String warning = null;
    public TreeFilter rowRef = null;
    public TreeFilter columnRef = null;
    public FilterEditLayout filterEditLayout = null;
    private int indexCounter = 0;
    private List<Criterion> criteria = null;
    private List<Criterion> extraCriteria = null;
    private List<QueryItem> filterItems = null;
    private final int lowerBound = 0;
    private final int upperBound = 3;

	public String queryText;
	public Node currentNode;
	private List<FilterCondition> extraConditions = null;
	/**
	 * Filter items of measure entries found by readFilterNodes, kept only when the item has a
	 * column; the list grows across calls.
	 */
	private List<QueryItem> measureFilters = new ArrayList<QueryItem>();
	private final int offset = 0;

	/**
	 * Internal join codes, returned by joinTypeCode and turned into SQL keywords by joinKeyword.
	 */
	private static final int JOIN_INNER = 0;
	private static final int JOIN_LEFT = 2;
	private static final int JOIN_RIGHT = 3;
	private static final int JOIN_FULL = 4;
	private static final int JOIN_NATURAL = 5;
  public static final int TYPE_FOUR = 4;
  private static final int TYPE_TWO = 2;
  public FilterSet extraFilter = null;

	/**
	 * Binds the query's SQL variables through PivotReportBuilder.bindSqlVariables, using this
	 * builder's dbType and constants. Returns the bound text from the result's "sql" entry, or an
	 * empty string when that entry is missing. A null or empty sqlText is returned as is, without
	 * binding.
	 */
	public String resolveSql(Connection dbconn, ContentService cservice, String uidorg, PivotQuery pivotQuery, UserContext uc) throws Exception {
		String sql = pivotQuery.sqlText;
		if (sql == null || sql.equals("")) return sql;
        Map paramValues = PivotReportBuilder.bindSqlVariables(dbconn, cservice, sql, pivotQuery.sqlParams, pivotQuery.sqlParamTypes, uidorg, dbType, uc, this.constants);
        sql = paramValues.get("sql") != null ? paramValues.get("sql").toString() : "";
		return sql;
	}


	/**
	 * Builds one prompt element per constant. Type 2 constants are written through getSqlValue
	 * with the pool's dbType, and all others use their raw value.
	 */
	public String promptsXml() {
		StringBuilder fxml = new StringBuilder();
		// Iterates the HashMap key set, so prompt order follows hashing, not insertion.
		for (String paramName : this.constants.keySet()) {
			ConstantParam cp = constants.get(paramName);
			if (cp.getType() == 2) {
                fxml.append("<prompt name='" + cp.getName() + "'><![CDATA[" + cp.getSqlValue(true, -1, dbType) + "]]></prompt>");
			} else {
				fxml.append("<prompt name='" + cp.getName() + "'><![CDATA[" + cp.getValue() + "]]></prompt>");
			}
		}
		return fxml.toString();
	}

    /**
     * Prepares the builder for one sheet of the request. The cube uid comes from the sheet's
     * cubeuid, else objinfo filecubeuid, else objinfo cube, else the parent paths of row, column
     * or measure items. The cube's meta type sets mode, and mode decides which cube data is
     * loaded. The pool name then yields dbType and the alias keyword, and global and user prompt
     * constants are registered. Exceptions from owner lookups and XML parsing propagate.
     */
    public QueryBuilder(Connection dbconn, PivotReportBuilder owner, UserContext uc, String qxml, int index, String dateFormat) throws Exception {
        this.sheetIndex = index;
		columnTypes = new HashMap<String, ModelTable>();
        codeJoins = new HashMap<String, ModelTable>();
        columnMap = new HashMap<String, ModelTable>();
        this.owner = owner;
		this.dateFormat = dateFormat;
        this.xmlDocument = new XmlDocument(qxml);
        Properties objProperties = null;
        Node objinfo = XmlDocument.selectNode(this.xmlDocument.document, "/smsg/item/objinfo");
        // This must run before filterProperties is read, because it is what sets sheetNode.
        findPivotSheetProps();
        Properties filterProperties = sheetNode != null ? XmlDocument.attributesToProperties(sheetNode) : null;
        Properties shellProps = objinfo != null ? XmlDocument.attributesToProperties(objinfo) : null;
        
        // A non-empty sheet cubeuid wins. Otherwise objinfo filecubeuid is used, and objinfo cube
        // replaces it when filecubeuid is null or empty. With no objinfo node, cubeUid stays null
        // here.
        if (filterProperties != null && filterProperties.containsKey("cubeuid") && !filterProperties.getProperty("cubeuid").equals("")) {
            cubeUid = filterProperties.getProperty("cubeuid");
        } else if (shellProps != null) {
            cubeUid = shellProps.getProperty("filecubeuid");
            if (cubeUid == null || cubeUid != null && cubeUid.equals("")) {
                cubeUid = shellProps.getProperty("cube");
            }
        }

        // Only when a sheet exists and no uid was found are the row dimensions tried, then the
        // column dimensions, then the measures; each later step is skipped once a non-empty uid is
        // set.
        if (sheetNode != null && (cubeUid == null || cubeUid != null && cubeUid.length() == 0)) {
            // try to pick cube from dimensions
            Node dims = XmlDocument.getChild(sheetNode, "Pivot/RowDimensions");
            if (dims != null) {
                this.pickCubeFromDimensions(dbconn, uc, dims);
            }
            if (cubeUid == null || cubeUid != null && cubeUid.length() == 0) {
                // try to pick cube from dimensions
                dims = XmlDocument.getChild(sheetNode, "Pivot/ColumnDimensions");
                if (dims != null) {
                    this.pickCubeFromDimensions(dbconn, uc, dims);
                } 
            }
            if (cubeUid == null || cubeUid != null && cubeUid.length() == 0) {
                // try to pick cube from dimensions
                dims = XmlDocument.getChild(sheetNode, "Pivot/Measures");
                if (dims != null) {
                    this.pickCubeFromDimensions(dbconn, uc, dims);
                } 
            }
        } else {
            log.error("sheet information is null or cube is not specified in this report request");
        }       
        // Without a cube uid, the meta type passed to getReportMode is -1.
        MetaObject metaOb = (cubeUid != null && !cubeUid.equals("")) ? owner.getMetaObject(dbconn, uc, cubeUid, false) : null;
        this.mode = PivotRequest.getReportMode(metaOb != null ? metaOb.metaType : -1);
        // This late fallback to objinfo cube runs after mode is computed, so a uid found here does
        // not affect mode.
        if ((cubeUid == null || "".equals(cubeUid)) && shellProps != null && shellProps.containsKey("cube")) {
            cubeUid = shellProps.getProperty("cube");
        }
        // Cube data is loaded only for these three modes; for any other mode cubeDocument, tables,
        // joinEdges and columnTableMap stay null.
        if (this.mode == QueryBuilder.MODE_CUBE || this.mode == QueryBuilder.MODE_NOSQL || this.mode == QueryBuilder.MODE_EXECUTE_SQL) {        
            MetaObject metaObject = owner.getMetaObject(dbconn, uc, cubeUid, false);            
            String cubexml = owner.getContentXml(dbconn, uc, metaObject, true, 3);
            this.cubeDocument = new XmlDocument(cubexml);
            Node cubeinfo = XmlDocument.selectNode(this.cubeDocument.document, "/smsg/item/objinfo");
			// Created fresh for each builder; they are filled below for MODE_CUBE only.
			this.joinEdges = new ArrayList<JoinCondition>();
			this.tables = new ArrayList<ModelTable>();
			this.columnTableMap = new HashMap<String, ModelTable>();
            if (this.mode == MODE_EXECUTE_SQL) {
                Node executeSqlNode = this.cubeDocument.selectNode("/smsg/item/ExecuteSQL");
                if (executeSqlNode != null) {
                    // In execute-SQL mode the dbpool attribute becomes the poolName, so it drives the
                    // pool lookup below.
                    this.executeSqlPool = XmlDocument.getAttribute(executeSqlNode, "dbpool");
                    this.executeSql = XmlDocument.getNodeText(XmlDocument.getChild(executeSqlNode, "SQL"));
                          
                    this.poolName = this.executeSqlPool;                    
                }
				// Columns without a non-empty uid are skipped, and a repeated uid replaces the
				// earlier entry.
				Node colsNode = this.cubeDocument.selectNode("/smsg/item/ExecuteSQL/columns");
				this.aliasProps = new HashMap<String, Properties>();
				if (colsNode != null) {
					List<Node> columnList = XmlDocument.getChildElements(colsNode);
					for (int nCount = 0; nCount < columnList.size(); nCount++) {
						Properties cProperties = XmlDocument.attributesToProperties(columnList.get(nCount));
						if (cProperties.containsKey("uid") && !cProperties.getProperty("uid").equals("")) {
							this.aliasProps.put(cProperties.getProperty("uid"), cProperties);
						}
					}
				}                           
            } else if (this.mode != MODE_NOSQL) {                               
                // The cube's model attribute names the model object. The model's pool attribute
                // becomes the poolName.
                objProperties = XmlDocument.attributesToProperties(cubeinfo);
                log.debug(">> query execution with report type " + this.mode);
                // From here metaObject is the model's meta object. The cache check below therefore
                // compares the model's updateDate, while the cache key uses the cube uid.
                metaObject = owner.getMetaObject(dbconn, uc, objProperties.getProperty("model"), false);
                String modelxml = owner.getContentXml(dbconn, uc, metaObject, true, 0);
                this.modelXml = new XmlDocument(modelxml);
                Node modelInfo = XmlDocument.selectNode(this.modelXml.document, "/smsg/item/objinfo");
                if (modelInfo != null) {
                    Properties mProperties = XmlDocument.attributesToProperties(modelInfo);
                    this.poolName = mProperties.getProperty("pool");
                }             
                // The cache key is userId + "_" + cubeUid, e.g. "u7_c12", so each user keeps a
                // separate model per cube. A cached model is used only through a fresh copy, and
                // only when its updateDate equals the model's, compared with ==.
                if (igcServer.reportCache.containsKey(uc.userId + "_" + cubeUid)) {
                    log.debug("[QE] gettting from cache");
                    CubeModel cachedModel = igcServer.reportCache.get(uc.userId + "_" + cubeUid);
                    
                    if (metaObject.updateDate == cachedModel.updateDate) {
                        log.debug("[QE] gettting from cache - refresh");
                        this.cubeModel = new CubeModel();
                        cubeModel.copyFrom(cachedModel);
                    }                            
                }
                // On a miss or a stale entry a new model is built, stamped with the model's
                // updateDate and stored, replacing the old entry; sqlSyntax is set only on this
                // path.
                if (cubeModel == null) {
                    log.debug("[QE] getting cube information");
                    cubeModel = new CubeModel(cubeUid, uc, dbconn, owner, metaObject, this.modelXml);
                    cubeModel.updateDate = metaObject.updateDate;
                    igcServer.reportCache.put(uc.userId + "_" + cubeUid, cubeModel);
                    Node sqlsyntax = this.cubeDocument.selectNode("/smsg/item/sqlsyntax");
                    if (sqlsyntax != null) {
                        cubeModel.sqlSyntax = XmlDocument.getNodeText(sqlsyntax);
                    }
                }
                // Each model table is loaded and registered both in tables, which fixes the join
                // emission order, and in columnTableMap.
                for (int nCurrentTable = 0; nCurrentTable < cubeModel.getTables().size(); nCurrentTable++) {
                    ModelTable cTable = cubeModel.getTables().get(nCurrentTable);
                    cTable.load(dbconn, uc, owner);
                    this.tables.add(cTable);
                    // Tables are keyed as code + "#" + instance (getKey), e.g. "t1#0", as
                    // findOrAddItem looks them up.
                    this.columnTableMap.put(cTable.getKey(), cTable);
                }
                log.debug("[QE] tables in this cube model : " + this.tables.size());
                // Every cube join is added. The check only logs an error when both ends exist and
                // either end still has a finite search distance; such a join is added anyway.
                for (int mIndex = 0; mIndex < cubeModel.getJoins().size(); mIndex++) {
                    JoinCondition relation = cubeModel.getJoins().get(mIndex);
                    if (relation.left != null && relation.right != null && (!Double.isInfinite(relation.left.distance) || !Double.isInfinite(relation.right.distance))) {
                        log.error("error on adhoc query, copy error");
                    }
                    this.joinEdges.add(relation);
                }
                log.debug("[QE] tables join in this cube model : " + this.joinEdges.size());
            } else {
				// For NoSQL, fieldProps carries the nosql node's dbtype, dbname and dbnode, and
				// generateItemQuery later adds fieldlist. Without the node, fieldProps stays
				// empty.
				this.fieldProps = new Properties();
                Node nosqlNode = this.cubeDocument.selectNode("/smsg/item/nosql");
                if (nosqlNode != null) {
                    this.nosqlDbType = XmlDocument.getAttribute(nosqlNode, "dbtype");
					this.fieldProps.put("dbtype", this.nosqlDbType);
					this.fieldProps.put("dbname", XmlDocument.getAttribute(nosqlNode, "dbname"));
					this.fieldProps.put("dbnode", XmlDocument.getAttribute(nosqlNode, "dbnode"));
                }
            }
        }        
        this.codeColumnIndexes = new ArrayList<Integer>();
		this.columnIndexes = new ArrayList<Integer>();
        // dbType stays 0 when no poolName or pool is found, and 0 keeps the " AS " alias keyword.
        this.dbType = 0;
        // Everything from the first ';' is cut off, e.g. "sales;ro" becomes "sales". A pool
        // unknown to the database manager is parsed from the /Connections/<poolName> meta object
        // instead; when neither exists, dbType stays 0.
        if (this.poolName != null) {
        	if (this.poolName.indexOf(";") > -1) {
            	this.poolName = this.poolName.substring(0, this.poolName.indexOf(";"));
        	}
            CacheRuleParser dbpool = owner.server.dbManager.getDatabase(this.poolName);
            if (dbpool == null) {               
                MetaObject dbobj = owner.findMetaObject(dbconn, uc, "/Connections/" + this.poolName, -1);
                if (dbobj != null) {
                    String dbpoolxml = owner.getContentXml(dbconn, uc, dbobj, true, 3);
                    XmlDocument dbspec = new XmlDocument(dbpoolxml);
                    ConnectionItemParser dbLoader2 = new ConnectionItemParser(owner.server, dbspec);
                    dbpool = dbLoader2.parsePool();
                }
            }
            if (dbpool != null) {
                this.dbType = dbpool.dbType;
            }
        }
        // dbType 1 to 4 join subquery tables to their alias with a single space; every other code
        // keeps the alias keyword.
        switch (this.dbType) {
            case 1: 
            case 2: 
            case 3: 
            case 4: 
                this.aliasKeyword = " ";
                break;
            default: 
        }
        
		// Global parameters are registered first. addPromptParams skips names already present, so
		// a global constant wins over a user-context parameter of the same name.
		PivotReportBuilder.addGlobalParameters(dbconn, owner, uc.userId, this.constants);
        this.addPromptParams(uc);
    }

	/**
	 * Sets cubeUid from the first dimension item whose parent path holds a category-1 object. The
	 * path is scanned from its end, so the entry nearest the end wins.
	 */
	private void pickCubeFromDimensions(Connection dbconn, UserContext uc, Node dim)
	{
		List<Node> cItems = XmlDocument.getChildElements(dim);
		// Items whose uid has no meta object are skipped, and the scan stops at the first item
		// that set a non-empty cube uid.
		for (int ni = 0; ni < cItems.size(); ni++) {
			String itemUid = XmlDocument.getAttribute(cItems.get(ni), "uid");
			MetaObject metaObject = this.owner.getMetaObject(dbconn, uc, itemUid, false);
			if (metaObject != null) {
				List<MetaObject> p = this.owner.getParentPath(dbconn, uc, metaObject, this.dateFormat);
				for (int nPath = p.size() - 1; nPath >= 0; nPath--) {
					if (MetaObject.getTypeCategory(p.get(nPath).metaType) == 1) {
						this.cubeUid = p.get(nPath).uid;
						break;
					}
				}
				if (this.cubeUid != null && this.cubeUid.length() > 0) { 
					break;
				}
			}
		}			
	}
	    
    /**
     * Adds each user-context parameter as a type-2 constant, skipping names already present; a
     * null context or parameter map adds nothing.
     */
    private void addPromptParams(UserContext uc)
    {
        if (uc != null && uc.params != null) {
            for (String paramName : uc.params.keySet()) {
                ConstantParam cp = new ConstantParam(2, paramName);
                cp.setValue(uc.params.get(paramName));
                if (!this.constants.containsKey(cp.getName())) {
                    this.constants.put(cp.getName(), cp);
                }
            }
        }
    }
    
    /**
     * True when the sheet fetches all its rows: fetchall="T" turns useAliases off, as do column
     * dimensions, chart measures, data query mode 2 and a sheet formula.
     */
    public boolean isFetchAll() {
        return !this.useAliases;
    }

    /**
     * Selects the sheet at index sheetIndex and returns its Pivot attributes, or null when no sheet or
     * Pivot child exists.
     */
    public Properties findPivotSheetProps() {
        Properties properties = null;        
        Node root = XmlDocument.selectNode(this.xmlDocument.document, "/smsg/item");
        Node pivot = root != null ? XmlDocument.selectNode(root, "item/Pivot") : null;
        if (pivot != null && pivot.hasChildNodes()) {
            // The bound is the count of all child nodes, not only Sheet elements. A sheetIndex within
            // that count but past the last Sheet matches nothing, and sheetNode stays null.
            if (this.sheetIndex >= pivot.getChildNodes().getLength()) {
                this.sheetIndex = 0;
            }
            // sheetCount counts only Sheet elements, so text nodes between sheets are not counted.
            // With sheetIndex 2 and children Sheet, text, Sheet, Sheet, the Sheet at child
            // position 3 is chosen.
            for (int index = 0, sheetCount = index; index < pivot.getChildNodes().getLength(); index++) {
                if (pivot.getChildNodes().item(index).getNodeName().equals("Sheet")) {
                    // rootNode is the first Sheet, recorded only when a later sheet is requested;
                    // loadSheet uses it as the source of a drill report's filter.
                    if (sheetCount == 0 && this.sheetIndex != 0) { // maintain root node
                       this.rootNode = pivot.getChildNodes().item(index);
                    }
                    if (sheetCount == this.sheetIndex) {
                        this.sheetNode = pivot.getChildNodes().item(index);
                        break;
                    } else {
                        sheetCount++;
                    }
                }
            }
            if (this.sheetNode != null) {
                // The returned attributes come from the Pivot child of the chosen Sheet; a Sheet
                // without one gives null, though sheetNode stays set.
                Node pivotObj = XmlDocument.getChild(this.sheetNode, "Pivot");
                if (pivotObj != null) {
                    properties = XmlDocument.attributesToProperties(pivotObj);
                    return properties;
                }
            }
        }
        return properties;
    }

    /**
     * Builds the queries of the sheet. Sheet selection is repeated, the sheet's attributes set
     * flags and SHEET_NAME, and dataQueryMode decides which PivotQuery objects go into queries.
     * Prompts, the result uid, the FilterSet, the tree filters and the request's dfilter section
     * are then read, registering constants along the way. Returns the Sheet element's attributes,
     * or null when no sheet was found, in which case queries stays empty.
     */
    public Properties loadSheet(Connection dbconn, UserContext uc) throws Exception {
        this.queries = new ArrayList<PivotQuery>();
        
	    boolean bcluster = false;

        Node root = XmlDocument.selectNode(this.xmlDocument.document, "/smsg/item");
        Node pivot = root != null ? XmlDocument.selectNode(root, "item/Pivot") : null;
        if (pivot != null && pivot.hasChildNodes()) {
            // Same selection as findPivotSheetProps, so sheetNode and rootNode are set even when
            // that method was not called.
            if (this.sheetIndex >= pivot.getChildNodes().getLength()) {
                this.sheetIndex = 0;
            }
            for (int index = 0, sheetCount = index; index < pivot.getChildNodes().getLength(); index++) {
                if (pivot.getChildNodes().item(index).getNodeName().equals("Sheet")) {
                    if (sheetCount == 0 && this.sheetIndex != 0) { // maintain root node
                       this.rootNode = pivot.getChildNodes().item(index);
                    }
                    if (sheetCount == this.sheetIndex) {
                        this.sheetNode = pivot.getChildNodes().item(index);
                        break;
                    } else {
                        sheetCount++;
                    }
                }
            }
            if (this.sheetNode != null) {
                this.sheetProps = XmlDocument.attributesToProperties(this.sheetNode);               
                // A non-empty name child overrides the name attribute, and the result becomes the
                // fixed-value constant SHEET_NAME.
                String sheetName = this.sheetProps.getProperty("name");
				bcluster = "T".equals(this.sheetProps.getProperty("bcluster"));
				String sName = XmlDocument.getChildText(this.sheetNode, "name");
                if (sName != null && sName.length() > 0) {
					sheetName = sName;
                }
                if (sheetName != null && !sheetName.equals("")) {
                    ConstantParam cp = new ConstantParam(3, "SHEET_NAME");
                    cp.setFixedValue(sheetName);
                    this.constants.put(cp.getName(), cp);
                }                
                if ("T".equals(this.sheetProps.getProperty("fetchall"))) {
                    useAliases = false;
                } 
                // resultlimit is truncated into depth, e.g. "250.7" gives 250; when parseDouble
                // yields NaN, depth keeps its value.
                double limit = NumberParser.parseDouble(this.sheetProps.getProperty("resultlimit"));
                if (!Double.isNaN(limit)) {
                    this.depth = (int) limit;
                }
                Node queryMode = XmlDocument.selectNode(this.sheetNode, "Sheet/Pivot");
                if (queryMode != null)
                {
                    // dataQueryMode keeps its previous value, 0 initially, when this node is
                    // missing.
                    Properties mode = XmlDocument.attributesToProperties(queryMode);
                    String dataQueryModeS = mode.getProperty("dataquerymode");
                    this.dataQueryMode = PivotRequest.getDataQueryMode(dataQueryModeS);
                }
                Node rows = XmlDocument.selectNode(this.sheetNode, "Sheet/Pivot/RowDimensions");
                // One base query holds the row dimensions. Modes 0 and 1 add it to queries; mode 2
                // only uses it as the template cloned for each report item.
                PivotQuery query = new PivotQuery(this.mode, this.dateFormat);
                query.useAliases = this.useAliases;
                if (rows != null && rows.hasChildNodes()) {                   
					List<Node> objList = XmlDocument.getChildElements(rows);
					for (int aIndex = 0; aIndex < objList.size(); aIndex++) {
						query.addRow(dbconn, uc, this.owner, objList.get(aIndex));
					}
					// Copied only when addRow set both dimensions.
					if (query.rowDimension != null && query.columnDimension != null) {
						this.rowDimension = query.rowDimension;
						this.columnDimension = query.columnDimension;
					}                   
                }
                // Mode 1 uses row dimensions only. Mode 0 builds the full pivot, and mode 2 builds
                // one query per report item. Any other mode adds nothing to queries.
                if (this.dataQueryMode == 1)
                {
                    this.queries.add(query);
                    // Mode 1 uses no measures or column dimensions but still takes the sheet's
                    // sort option.
                    Node sortOption = XmlDocument.selectNode(this.sheetNode, "Sheet/SortOption");
                    if (sortOption != null) {
                        query.setSortOption(sortOption);
                    }
                    if (!query.useAliases) {
                        this.useAliases = false;
                    }
                }
                else if (this.dataQueryMode == 0)
                {
                    // Any column dimension turns off useAliases for the whole builder.
                    Node columns = XmlDocument.selectNode(this.sheetNode, "Sheet/Pivot/ColumnDimensions");
                    if (columns != null && columns.hasChildNodes()) {
                        List<Node> objList = XmlDocument.getChildElements(columns);
                        for (int aIndex = 0; aIndex < objList.size(); aIndex++) {
                            this.useAliases = false;
                            query.addColumn(dbconn, uc, this.owner, objList.get(aIndex));
                        }
                    }
                    Node measures = XmlDocument.selectNode(this.sheetNode, "Sheet/Pivot/Measures");
                    if (measures != null && measures.hasChildNodes()) {
                        List<Node> objList = XmlDocument.getChildElements(measures);
                        for (int aIndex = 0; aIndex < objList.size(); aIndex++) {
                            query.addMeasure(dbconn, uc, this.owner, objList.get(aIndex), false);
                        }
                    }
                    // Only the first element under c1 is added, with addMeasure's last argument
                    // true.
                    Node c1item = XmlDocument.selectNode(this.sheetNode, "Sheet/Pivot/c1");
                    if (c1item != null && c1item.hasChildNodes()) {
						List<Node> objList = XmlDocument.getChildElements(c1item);
						if (objList.size() > 0) {
							query.addMeasure(dbconn, uc, this.owner, objList.get(0), true);
						}
                    }
                    Node queryItems = XmlDocument.selectNode(this.sheetNode, "Sheet/Pivot/QueryItems");
                    if (queryItems != null && queryItems.hasChildNodes()) {
                        List<Node> objList = XmlDocument.getChildElements(queryItems);
                        for (int aIndex = 0; aIndex < objList.size(); aIndex++) {
                            query.addQueryItem(dbconn, uc, this.owner, objList.get(aIndex));
                        }
                    }
					// Cluster items are read only when the sheet's bcluster attribute is "T".
					if (bcluster) {
						Node clusterItems = XmlDocument.selectNode(this.sheetNode, "Sheet/Pivot/Clusters");
						if (clusterItems != null && clusterItems.hasChildNodes()) {
							List<Node> objList = XmlDocument.getChildElements(clusterItems);
							for (int i = 0; i < objList.size(); i++) {
								query.addCluster(dbconn, uc, this.owner, objList.get(i));
							}
						}
					}
					
                    Node sortOption = XmlDocument.selectNode(this.sheetNode, "Sheet/SortOption");
                    if (sortOption != null) {
                        query.setSortOption(sortOption);
                    }
                    // The query's own flag, possibly changed by its add calls, can only turn the
                    // builder's flag off.
                    if (!query.useAliases) {
                        this.useAliases = false;
                    }
                    this.queries.add(query);                    
                }
                else if (this.dataQueryMode == 2)
                {
                    // Always set useAliases to false
                    this.useAliases = false;
                    Node rptItems = XmlDocument.selectNode(this.sheetNode, "Sheet/Pivot/rptitems");
                    if (rptItems != null && rptItems.hasChildNodes()) {
                        List<Node> objList1 = XmlDocument.getChildElements(rptItems);
                        for (int i = 0; i < objList1.size(); i++) {
                            // Each report item gets its own clone, and its filter tree registers
                            // constants. Its filterItem is added by propagateItem to every query
                            // already in queries, which at that point does not include this clone.
                            PivotQuery pivotQuery2 = query.clone();
                            pivotQuery2.loadReportItem(dbconn, uc, this.owner, objList1.get(i));
                            if (pivotQuery2.filter != null) {
                                this.collectEntries(pivotQuery2.filter);
                            }
                            if (pivotQuery2.filterItem != null) {
                                this.propagateItem(pivotQuery2.filterItem);
                            }
                            this.queries.add(pivotQuery2);
                        }
                    }
                    
                }

				// A sheet formula with content turns off useAliases, whatever the mode.
				Node sheetFormula = XmlDocument.selectNode(this.sheetNode, "Sheet/SheetFormula");
				if (sheetFormula != null && sheetFormula.hasChildNodes())  {
                    this.useAliases = false;
                }

				// Each prompt becomes a type-2 constant that replaces any constant of the same
				// name; its initial and current value is the code of the first value element, or
				// empty when there is none.
				Node prompts = XmlDocument.selectNode(this.sheetNode, "Sheet/sql_prompts");
                if (prompts != null) {
                    List<Node> objList = XmlDocument.getChildElements(prompts);
                    for (int nc = 0; nc < objList.size(); nc++) {
                        ConstantParam cp = new ConstantParam(2, null);
                        cp.setName(XmlDocument.getAttribute(objList.get(nc), "name"));
                        this.constants.put(cp.getName(), cp);
                        String value = "";
                        Node values = XmlDocument.getChild(objList.get(nc), "values");
                        if (values != null && values.hasChildNodes()) {
                            NodeList valuesList = values.getChildNodes();
                            // only the first value's code is used
                            for (int vIndex = 0, valCount = 0; vIndex < valuesList.getLength(); vIndex++) {
                                Node value2 = valuesList.item(vIndex);
                                if (value2.getNodeName().equals("value")) {
                                    if (valCount == 0) {
                                        Node code = XmlDocument.selectNode(value2, "value/code");
                                        if (code != null) {
                                            value = XmlDocument.getNodeText(code);
                                        }
                                    }
                                    valCount++;
                                }
                            }
                        }
                        cp.initialValue = value;
                        cp.setValue(value);
                    }
                }

				// resultUid comes from the result node's uid attribute and keeps its previous
				// value when the node is missing.
				Node resultItem = XmlDocument.selectNode(this.sheetNode, "Sheet/result");
				if (resultItem != null) {
					Properties resProps = XmlDocument.attributesToProperties(resultItem);
					this.resultUid = resProps.getProperty("uid");
				}

                Node fquery = XmlDocument.selectNode(this.sheetNode, "Sheet/AuxFilter");
                // The FilterSet is always created. After each of the AuxFilter and DashboardFilter
                // loads, the constants known at that moment are applied, so constants registered
                // further down are not applied to it.
                this.filters = new FilterSet(dbconn, uc, null, this.owner, this.mode, this.dateFormat);
                if (fquery != null) {
					this.filters.loadAuxFilter(dbconn, uc, fquery, this.owner, this.mode, this.dateFormat);
					this.filters.applyConstants(this.constants);
                }

				fquery = XmlDocument.selectNode(this.sheetNode, "Sheet/DashboardFilter");
                if (fquery != null) {
					this.filters.loadDashboardFilter(dbconn, uc, this.owner, this.mode, this.dateFormat, fquery);
					this.filters.applyConstants(this.constants);
                }
                
                fquery = XmlDocument.selectNode(this.sheetNode, "Sheet/Filter");
                if (fquery != null) {
                    // Sheet/Filter and Sheet/HavingFilter become tree filters, whose level members
                    // collectEntries registers as constants.
                    this.filter = new TreeFilter(dbconn, uc, this.owner, fquery, this.mode, this.dateFormat);                    
                }
                if (this.filter != null) {
                    this.collectEntries(this.filter);
                }

                fquery = XmlDocument.selectNode(this.sheetNode, "Sheet/HavingFilter");
                if (fquery != null) {
                    this.altRef = new TreeFilter(dbconn, uc, this.owner, fquery, this.mode, this.dateFormat);                    
                }
                if (this.altRef != null) {
                    this.collectEntries(this.altRef);
                }

				// rootNode exists only when a later sheet was selected; for a drill report, the
				// first Sheet's Filter becomes currentQuery.
				String sheetDrill = this.sheetProps.getProperty("drillreport");
				if (this.rootNode != null && "T".equals(sheetDrill)) {
					fquery = XmlDocument.selectNode(this.rootNode, "Sheet/Filter");
					this.currentQuery = new TreeFilter(dbconn, uc, this.owner, fquery, this.mode, this.dateFormat);
				}
            }
        }
        // The dfilter section belongs to the request item, not the sheet, so it is read even when
        // no sheet was found.
        root = root != null ? XmlDocument.getChild(root, "dfilter") : null;
        if (root != null) {
            Node fquery = XmlDocument.getChild(root, "Filter");
            if (fquery != null) {
                this.treeFilter = new TreeFilter(dbconn, uc, this.owner, fquery, this.mode, this.dateFormat);
            }
            if (this.treeFilter != null) {
                this.collectEntries(this.treeFilter);
            }
            fquery = XmlDocument.getChild(root, "HavingFilter");
            if (fquery != null) {
                this.globalHavingFilter = new TreeFilter(dbconn, uc, this.owner, fquery, this.mode, this.dateFormat);
            }
            if (this.globalHavingFilter != null) {
                this.collectEntries(this.globalHavingFilter);
            }
          
            // Each params entry becomes a type-2 constant replacing any constant of that name; a
            // missing value child gives an empty value.
            fquery = XmlDocument.getChild(root, "params");
            if (fquery != null) {
                List<Node> objList = XmlDocument.getChildElements(fquery);
                for (int nc = 0; nc < objList.size(); nc++) {
                    String pName = XmlDocument.getAttribute(objList.get(nc), "name");
                    String pValue = XmlDocument.getChildText(objList.get(nc), "value");
                    if (pValue == null) {
                        pValue = "";
                    }
                    ConstantParam cp = new ConstantParam(2, pName);
                    cp.setValue(pValue);
                    this.constants.put(cp.getName(), cp);
                }
            }
        }
        return this.sheetProps;
    }

	// registers a constant parameter for every level that has members, then descends into the child refs
	private void collectEntries( TreeFilter parameter ) {
		// Only the first item of a level supplies the key, and only levels with members register.
		// An existing key is left untouched, so the first tree to register a key keeps its
		// members.
		if ( parameter != null && parameter.levels != null && parameter.levels.size() > 0 )
			for ( int i = 0; i < parameter.levels.size(); i++ ) {
				HierarchyLevel level = parameter.levels.get( i );
				if ( level != null && level.items.size() > 0 ) {
					ReportItem column = level.items.get( 0 );
					if ( column.paramName != null && !column.paramName.equals( "" ) ) {
						if ( level.members.size() > 0 ) {
							if ( !constants.containsKey( column.getParamKey() ) ) {
								ConstantParam constant = new ConstantParam( 2, column.getParamKey() );
								for ( int k = 0; k < level.members.size(); k++ ) {
									constant.addValue( level.members.get( k ).value );
								}
								constants.put( constant.getKey(), constant );
							}
						}
					}
				}
			}
		if ( parameter != null && parameter.children.size() > 0 )
			for ( int j = 0; j < parameter.children.size(); j++ ) {
				collectEntries( parameter.children.get( j ) );
			}
	}

	/**
	 * returns the quote characters for a given database type
	 */
	public static String[] quoteChars( int dbType ) {
		String[] result = {"", ""};
		// Codes 1-4, 30, 31, 52, 53 and 58 use double quotes, 5 uses backticks, and 10, 11, 12 and
		// 21 use square brackets. Any other code also gets double quotes, so the empty pair is
		// never returned.
		switch ( dbType ) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 30:
			case 31:
			case 52:
			case 53:
			case 58:
				result[0] = "\"";
				result[1] = "\"";
				break;

			case 5:
				result[0] = "`";
				result[1] = "`";
				break;

			case 10:
			case 11:
			case 12:
			case 21:
				result[0] = "[";
				result[1] = "]";
				break;

			default:
				result[0] = "\"";
				result[1] = "\"";
				break;
		}
		return result;
	}

	/**
	 * Returns the item's alias. When the alias is null or empty and aliasProps has an entry for
	 * the item's id, that entry's alias is written back into the item and returned, so later calls
	 * skip the lookup.
	 */
	private String resolveAlias(QueryItem parameter) {
		String alias = parameter.alias;
		if (aliasProps != null && (alias == null || (alias != null && alias.equals(""))) && aliasProps.containsKey(parameter.id))
			alias = parameter.alias = aliasProps.get(parameter.id).getProperty("alias");
		return alias;
	}

	/**
	 * Hands the item, in order, to addColumn of every query in queries.
	 */
	private void propagateItem( QueryItem column ) {
		for ( int i = 0; i < queries.size(); i++ )
			queries.get( i ).addColumn( column );
	}

	/**
	 * column item generate columns based on its children hierarchy
	 */
	private String buildItemExpression( Connection conn, UserContext userCtx, QueryItem column, boolean keepPrefix ) {
		String selectClause = null; //extra select clause for the column
		// Identifier quotes of the current dbType, used for execute-SQL column names and passed to
		// findOrAddItem for new tables.
		String[] quoteChar = quoteChars( dbType );

		if ( column.kind.equals( "Metric" ) ) { // Metric item with simple uref
			// A NoSQL metric uses its field name, and a non-empty source id is recorded in
			// sourceRef.
			if ( mode == MODE_NOSQL ) { // NoSQL
				selectClause = column.fieldName;
				if ( column.sourceId != null && !column.sourceId.equals( "" ) )
					sourceRef = column.sourceId;
			}
			else if ( mode == MODE_EXECUTE_SQL ) { // SQL cube
				// In execute-SQL mode the column comes from derived table t__t1_ by its alias,
				// e.g. t__t1_."amount" under double quotes, and the item is also propagated to
				// every query.
				selectClause = "t__t1_." + quoteChar[0] + resolveAlias( column ) + quoteChar[1];
				propagateItem( column );
			}
			else {
				// Each source is resolved through findOrAddItem with the item's level as the key
				// number. Every pass overwrites selectClause, so the result names the last
				// source's column. keepPrefix picks table.alias; otherwise table.tableAlias
				// qualifies the column.
				for ( int i = 0; i < column.sourceNames.size(); i++ ) {
					ModelTable table = findOrAddItem( conn, userCtx, column.sourceNames.get( i ), column.alias, column.alias, column.getLevel(), quoteChar );
					String keyword = null;
					if ( keepPrefix )
						keyword = table.alias + "." + column.columnNames.get( i );	//eg. t0.columnName
					else
						keyword = table.tableAlias + "." + column.columnNames.get( i );
					selectClause = keyword;
				}
			}
		}
		else if ( column.kind.equals( "CustomMetric" ) ) { //custom expression with multiple urefs
			String keyword = "";
			// Date macros are expanded before the children's columns are substituted.
			String expression = replaceDateMacros( column.expression, dbType );
			// combineMode 1 replaces each child's key placeholder with its table-qualified column,
			// feeding the result to the next child. Modes 2 and 4 return the first child's column
			// and stop. Any other mode leaves the result empty. Every child reached registers its
			// table.
			for ( int i = 0; i < column.children.size(); i++ ) {
				QueryItem p = column.children.get( i );
				String aggr = p.columnNames.get( 0 );
				String sourceName = p.sourceNames.get( 0 );
				String tableId = null;

				ModelTable table = findOrAddItem( conn, userCtx, sourceName, p.alias, p.columnNames.get( 0 ), p.lengths.get( 0 ), quoteChar );
				String columnName = table.tableAlias + "." + aggr;
				if ( keepPrefix ) {
					columnName = table.alias + "." + aggr;	//eg. t0.columnName
				}

				if ( column.combineMode == 1 ) { //concatenate urefs in expression
					expression = NumberParser.replacePlaceholder( expression, column.children.get( i ).getKey( false ), columnName );
					keyword = expression;
				}
				else if ( column.combineMode == 2 ) { //use first uref from expression
					keyword = columnName;
					if ( column.dataType.equals( "DATE" ) && column.datePart.equals( "DD" ) )
						keyword += "";
					break;
				}
				else if ( column.combineMode == 4 ) { //join means use only first source
					keyword = columnName;
					break;
				}
			}
			selectClause = keyword;
		}
		else if ( column.kind.equals( "Measure" ) ) {
			String keyword = "";
			// For NoSQL the measure is its field name, and sourceRef takes its source id even when
			// that id is null or empty.
			String expression = column.formulaText;
			//create aggregation on every uref and put expression on top
			if ( mode == MODE_NOSQL ) {
				selectClause = column.fieldName;
				sourceRef = column.sourceId;
			}
			else {
				for ( int i = 0; i < column.sourceNames.size(); i++ ) {
					QueryItem filterColumn = null;
					String sourceName = column.sourceNames.get( i );
					String tableId = null;
					String columnName = null;

					if ( mode == MODE_EXECUTE_SQL ) {
						// sqlcube - operands are replaced by the plain column names of the cube query
						columnName = column.fieldNames.get( i );
						for ( int j = 0; j < column.children.size(); j++ ) {
							if ( column.children.get( j ).itemType == 11 )
								propagateItem( column.children.get( j ) );
						}
						columnName = "t__t1_." + quoteChar[0] + columnName + quoteChar[1];
						if ( !"".equals( expression ) )
							NumberParser.replacePlaceholder( expression, column.children.get( i ).getKey( false ), columnName );
						else {
							String plainColumn = columnName;
						}
					}
					else {
						// Outside execute-SQL mode, child i's position is reset and its plain
						// column text is built by buildSelectPart with aggregation off and no
						// dedupe map; the measure's source table is then registered.
						column.children.get( i ).position = 0;
						columnName = buildSelectPart( conn, userCtx, column.children, null,
								mode == MODE_EXECUTE_SQL,
								column.children.get( i ), false, null, null, null, false, false ).getExpression();
						findOrAddItem( conn, userCtx, sourceName, column.alias, column.columnNames.get( i ), column.lengths.get( i ), quoteChar );
					}

					// With a formula, child i's key placeholder and any "field" placeholder are
					// replaced, and the result becomes the formula for the next pass, so after two
					// operands both are filled. Without a formula the last operand's column is
					// returned.
					if ( !"".equals( expression ) ) {
						keyword = NumberParser.replacePlaceholder( expression, column.children.get( i ).getKey( false ), columnName );
						keyword = NumberParser.replacePlaceholder( keyword, "field", columnName );
						expression = keyword;
					}
					else {
						keyword = columnName;
					}
				}
				selectClause = keyword;
			}
		}
		else if ( column.kind.equals( "FormulaMeasure" ) ) {
			String keyword = "";
			String expression = column.formulaText; //get expression with has multiple operands and put every measure instead
			QueryItem flm = null;

			// rather than construct selectClause for an item, hand over those childs
			for ( int i = 0; i < column.children.size(); i++ ) {
				// Every source of every child is resolved and substituted into the one formula.
				// The placeholder for source k is that child's child k, so each child needs as
				// many children as sources. Without a formula the last column wins.
				flm = column.children.get( i );
				for ( int k = 0; k < flm.sourceNames.size(); k++ ) {
					String sourceName = flm.sourceNames.get( k );
					String tableId = null;
					ModelTable table;
					String columnName = flm.columnNames.get( k );

					table = findOrAddItem( conn, userCtx, sourceName, flm.alias, flm.columnNames.get( k ), flm.lengths.get( k ), quoteChar );

					String c = table.tableAlias + "." + columnName;
					if ( keepPrefix ) {
						c = table.alias + "." + columnName;   //eg. t0.columnName
					}

					if ( !"".equals( expression ) ) {
						keyword = NumberParser.replacePlaceholder( expression, flm.children.get( k ).getKey( false ), c );
						expression = keyword;
					}
					else {
						keyword = c;
					}
				}
			}
			selectClause = keyword;
		}

		// NoSQL field paths use dots, e.g. "order/total" becomes "order.total".
		if ( mode == MODE_NOSQL && selectClause.indexOf( "/" ) > -1 )
			selectClause = selectClause.replaceAll( "/", "." );

		return selectClause;
	}

	/**
	 * create temporary item fragments for all items in report - create proper query which will be used for src
	 *
	 * @param conn       database connection
	 * @param cs         content service
	 * @param userCtx    user context
	 * @param execParams execution parameters
	 *
	 * @throws Exception
	 */
	public void generateQueries( Connection conn, ContentService cs, UserContext userCtx, ExecuteParams execParams ) throws Exception {
		Properties reportOptions = loadSheet( conn, userCtx );
		log.debug( "[QE] generate query + report parsing completed" );

		// loadSheet rebuilds queries from the XML first. Table registries such as columnTypes and
		// joinEdges carry over from one query to the next, because generateItemQuery resets only
		// the per-query lists.
		for ( int i = 0; i < queries.size(); i++ ) {
			generateItemQuery( conn, cs, userCtx, queries.get( i ), reportOptions, execParams );
		}
	}

	/**
	 * item tree is handed over single item - arguments are item itself and report configuration
	 *
	 * @param conn          database connection
	 * @param cs            content service
	 * @param userCtx       user context
	 * @param query         query of the item
	 * @param reportOptions report configuration
	 * @param execParams    execution parameters
	 *
	 * @throws Exception
	 */
	public void generateItemQuery( Connection conn, ContentService cs, UserContext userCtx, PivotQuery query, Properties reportOptions, ExecuteParams execParams ) throws Exception {
		// Clears the query's text and clause fields and the per-query filter lists before the
		// mode-specific builder fills them.
		query.sqlText = "";
		query.queryNote = "";
		log.debug( "[QE] generate query + report item" );

		List addedAliases = new ArrayList<ReportItem>();
		groupConditions = new ArrayList<List<FilterCondition>>();
		columnList = new ArrayList<QueryItem>();
		query.whereClause = "";
		query.sortClause = "";
		query.columnsText = "";
		query.entries = new ArrayList<ColumnDef>();
		List dimensions = query.items;

		if ( mode == MODE_NOSQL ) {
			// The dbtype is re-read from the cube document, and the generated field list joins the
			// field names with ';', e.g. "region;price".
			query.measurePaths = new ArrayList<>();
			Node itemNode = cubeDocument.selectNode( "/smsg/item/nosql" );
			if ( itemNode != null ) {
				nosqlDbType = XmlDocument.getAttribute( itemNode, "dbtype" );
				buildMatchQuery( conn, cs, userCtx, dimensions, addedAliases, query, reportOptions );

				String fieldlist = "";
				for ( int i = 0; i < dimensions.size(); i++ ) {
					if ( i == 0 )
						fieldlist = ( ( QueryItem ) dimensions.get( i ) ).fieldName;
					else
						fieldlist = fieldlist + ";" + ( ( QueryItem ) dimensions.get( i ) ).fieldName;
				}
				fieldProps.put( "fieldlist", fieldlist );
			}
		}
		else if ( mode == MODE_EXECUTE_SQL ) {
			// sqlText briefly holds the raw execute SQL, which buildSqlCubeQuery reads as the
			// inner query before overwriting sqlText; currentSql records the execute-SQL pool
			// name.
			query.sqlText = executeSql;
			currentSql = executeSqlPool;
			query.distinctFlag = false;
			query.groupText = "";
			query.columnsText = "";
			System.out.println( ">> generate sqlcube query" );
			buildSqlCubeQuery( conn, userCtx, dimensions, addedAliases, query, reportOptions, execParams );
		}
		else {
			query.distinctFlag = false;
			query.groupText = "";
			query.columnsText = "";
			System.out.println( ">> generate rolap query" );
			buildRolapQuery( conn, userCtx, dimensions, addedAliases, query, reportOptions, execParams );
			// The cube model's prefixSql, when non-empty, goes in front of the generated SQL on
			// its own line.
			if ( cubeModel != null && cubeModel.prefixSql != null && !cubeModel.prefixSql.equals( "" ) )
				query.sqlText = cubeModel.prefixSql + "\n" + query.sqlText;
		}
		System.out.println( ">> query generation finished" );
	}

	/**
	 * build MongoDB match query, filters columns by conditions
	 */
	private void buildMatchQuery( Connection conn, ContentService cs, UserContext userCtx, List<QueryItem> addedColumns, List<QueryItem> addedAliases, PivotQuery query,
								  Properties reportOptions ) throws Exception {
		// With no columns nothing is built, and sqlText stays empty.
		if ( addedColumns != null && addedColumns.size() > 0 ) {
			pipeline = new JSONObject();
			jsonFilters = new ArrayList<JSONObject>();

			if ( "T".equals( reportOptions.getProperty( "isdistinct" ) ) ) {
			}

			// Filters run first so that jsonFilters is filled before the $match stage is
			// assembled; the project and group stages follow.
			if ( sheetNode != null )
				applyFilterConditions( conn, userCtx, query );

			buildProjectGroup( conn, cs, userCtx, addedColumns, addedAliases, query );

			// A single filter object becomes the $match value directly; several are wrapped as
			// {"$and": [f1, f2, ...]}.
			if ( jsonFilters.size() > 0 ) {
				if ( jsonFilters.size() > 1 ) {
					JSONArray andFilter = new JSONArray();
					for ( int i = 0; i < jsonFilters.size(); i++ )
						andFilter.add( jsonFilters.get( i ) );

					JSONObject match = new JSONObject();
					match.put( "$and", andFilter );

					pipeline.put( "$match", match );
				}
				else {
					pipeline.put( "$match", jsonFilters.get( 0 ) );
				}
			}
			// sqlText holds the pipeline as one JSON object with $match, $project and $group keys.
			query.sqlText = pipeline.toString();
		}
	}

	/**
	 * build project group
	 */
	private void buildProjectGroup( Connection conn, ContentService cs, UserContext userCtx, List<QueryItem> addedColumns, List<QueryItem> addedAliases, PivotQuery query ) {
		JSONObject project = new JSONObject();
		JSONObject groups = new JSONObject();
		JSONObject groupid = new JSONObject();

		String[] quoteChar = null;

		// For each column the measure paths are collected first. Metrics then become projected
		// fields and parts of the group _id, and measures become projected fields with an
		// accumulator.
		for ( int i = 0; i < addedColumns.size(); i++ ) {

			collectDataSources( conn, cs, userCtx, query, addedColumns.get( i ) );

			// A metric with field region adds "region": 1 to $project and "region": "$region" to
			// the group _id.
			if ( addedColumns.get( i ).kind.equals( "Metric" ) ) { // Metric item with simple uref
				query.entries.add( new ColumnDef( addedColumns.get( i ).id, addedColumns.get( i ).title ) );

				if ( addedColumns.get( i ).fieldName != null && !addedColumns.get( i ).fieldName.equals( "" ) ) {
					String cn = addedColumns.get( i ).fieldName;
					sourceRef = addedColumns.get( i ).sourceId;

					project.put( cn, 1 );
					groupid.put( cn, "$" + cn );
				}
			}
			else if ( addedColumns.get( i ).kind.equals( "CustomMetric" ) ) {
				// Custom metrics register the tables of their children but add only a column
				// definition, nothing to the pipeline.
				String expression = addedColumns.get( i ).expression;
				for ( int k = 0; k < addedColumns.get( i ).children.size(); k++ ) {
					QueryItem p = addedColumns.get( i ).children.get( k );
					String aggr = p.columnNames.get( 0 );
					String sourceName = p.formulaNames.get( 0 );
					String tableId = null;

					ModelTable table = findOrAddItem( conn, userCtx, sourceName, p.alias, p.columnNames.get( 0 ), p.lengths.get( 0 ), quoteChar );
					String columnName = table.tableAlias + "." + aggr;

					if ( addedColumns.get( i ).combineMode == 1 ) { //concatenate urefs in expression
						expression = NumberParser.replacePlaceholder( expression, addedColumns.get( i ).children.get( k ).getKey( false ), columnName );
					}
					else if ( addedColumns.get( i ).combineMode == 2 || addedColumns.get( i ).combineMode == 4 ) { //only the first source is used
						break;
					}
				}
				query.entries.add( new ColumnDef( addedColumns.get( i ).id, addedColumns.get( i ).title ) );
			}
			else if ( addedColumns.get( i ).kind.equals( "Measure" ) ) {

				query.entries.add( new ColumnDef( addedColumns.get( i ).id, addedColumns.get( i ).title ) );
				if ( addedColumns.get( i ).fieldName != null ) {
					String cn = addedColumns.get( i ).fieldName;
					project.put( cn, 1 );

					// The accumulator defaults to avg and is otherwise the lowercased aggregation
					// name, e.g. SUM on price gives "price": {"$sum": "$price"}.
					JSONObject vall = new JSONObject();
					String aggrName = "avg";
					String aggr = addedColumns.get( i ).aggrName;
					if ( aggr != null && !"".equals( aggr ) ) {
						aggrName = aggr.toLowerCase();
					}

					vall.put( "$" + aggrName, "$" + cn );
					groups.put( cn, vall );
				}
			}
			else if ( addedColumns.get( i ).kind.equals( "FormulaMeasure" ) ) {

				// Formula measures are appended to sqlText as text, separated by ", \n\t" except
				// for the very first child of the first column.
				String keyword = "";
				String expression = null;
				QueryItem flm = null;

				// rather than construct selectClause for an item, hand over those childs
				for ( int k = 0; k < addedColumns.get( i ).children.size(); k++ ) {
					flm = addedColumns.get( i ).children.get( k );
					expression = flm.formulaText; //get expression with has multiple operands and put every measure instead
					for ( int u = 0; u < flm.formulaNames.size(); u++ ) {
						String sourceName = flm.formulaNames.get( u );
						String tableId = null;
						ModelTable table;
						String columnName = flm.columnNames.get( u );

						table = findOrAddItem( conn, userCtx, flm.sourceNames.get( u ), flm.alias, flm.columnNames.get( u ), flm.lengths.get( u ), quoteChar );

						String c = table.tableAlias + "." + columnName;

						if ( !"".equals( flm.formulaText ) ) keyword = NumberParser.replacePlaceholder( expression, flm.children.get( u ).getKey( false ), c );
						else keyword = c;

						if ( !"".equals( flm.formulaText ) ) expression = keyword;

						if ( flm.distinctFlag.equals( "T" ) ) query.distinctFlag = true;
						if ( u == flm.formulaNames.size() - 1 ) {
							if ( i == 0 && k == 0 ) query.sqlText += " " + keyword;
							else query.sqlText += ", \n\t" + keyword;
							query.entries.add( new ColumnDef( flm.id, flm.title ) );
						}
					}
				}
			}
		}

		pipeline.put( "$project", project );

		// $group is added only when at least one measure has a field; its _id combines all metric
		// fields, e.g. {"_id": {"region": "$region"}, "price": {...}}.
		if ( !groups.isEmpty() ) {
			groups.put( "_id", groupid );
			pipeline.put( "$group", groups );
		}
	}

	/**
	 * Wraps the cube's execute SQL as derived table t__t1_. Filters are parsed and applied first,
	 * then items are selected with isSubquery true, so they read t__t1_ columns. sqlText becomes
	 * SELECT [DISTINCT] FROM (inner SQL) t__t1_ [WHERE ...] plus the clauses from appendClauses,
	 * while the select list builds up in query.selectClause.
	 */
	private void buildSqlCubeQuery( Connection conn, UserContext userCtx, List<QueryItem> addedColumns, List<QueryItem> addedAliases, PivotQuery query,
									Properties reportOptions, ExecuteParams execParams ) throws Exception {
		if ( addedColumns != null && addedColumns.size() > 0 ) {
			String subSql = query.sqlText;
			// Variable names of the inner SQL are passed on as column ids; buildFilterClauses
			// writes no WHERE text for filter items whose id is in this set.
			Set varNames = PivotReportBuilder.extractVariableNames( conn, owner, subSql );

			// When execParams.mode is 5, the item named by itemId gets sort index index + 1.
			if ( execParams != null && execParams.mode == 5 ) {
				for ( int i = 0; i < addedColumns.size(); i++ ) {
					if ( addedColumns.get( i ).id.equals( execParams.itemId ) ) {
						addedColumns.get( i ).setSortIndex( execParams.index + 1 );
					}
				}
			}

			loadFilters( conn, userCtx, varNames );
			// Security filters come first, then sheet filters, then cell filters, all ANDed onto
			// whereClause.
			applySecurityFilters( conn, userCtx, XmlDocument.selectNode( cubeDocument.rootNode, "/smsg/item/SecurityFilter" ), query );
			if ( sheetNode != null )
				applyAllFilters( conn, userCtx, query, true, varNames );

			applyCellFilter( conn, userCtx, query, execParams );

			query.sqlText = "SELECT ";

			if ( "T".equals( reportOptions.getProperty( "isdistinct" ) ) ) {
				query.sqlText += " DISTINCT";
			}

			processItems( conn, userCtx, addedColumns, addedAliases, true, new HashMap(), query, execParams );
			query.columnsText = query.buildColumns();  //create select part
			// subSql was saved before sqlText was reset, so the inner SQL survives; the derived
			// table keeps blank lines around it.
			query.sqlText += " \nFROM \n(\n\n" + subSql + "\n\n) t__t1_";
			if ( query.whereClause != null && !query.whereClause.equals( "" ) )
				query.sqlText += "\n WHERE " + query.whereClause;

			// Any sort clause also sets distinctFlag.
			if ( !query.sortClause.equals( "" ) )
				query.distinctFlag = true;

			appendClauses( query );
		}
	}

	/**
	 * collect all measure paths into query
	 */
	private void collectDataSources( Connection conn, ContentService cs, UserContext userCtx, PivotQuery query, QueryItem column ) {
		// A metric adds "<full path>/<field name>" for the object found by its uid; a missing uid
		// or object adds nothing. Other kinds recurse into their children.
		if ( column.kind.equals( "Metric" ) ) {
			String sourceId = column.uid;
			String columnName = column.fieldName;

			// generate full path for metric
			if ( sourceId != null && !sourceId.equals( "" ) ) {
				MetaObject mo = cs.findObjectByKey( conn, userCtx, sourceId, false );
				if ( mo != null ) {
					String fullPath = cs.buildFullPath( conn, userCtx, mo );
					query.measurePaths.add( fullPath + "/" + columnName );
				}
			}
		}
		else if ( column.children != null ) {
			for ( int i = 0; i < column.children.size(); i++ )
				collectDataSources( conn, cs, userCtx, query, column.children.get( i ) );
		}
	}

	/**
	 * parse query item + content => create rolap query part
	 *
	 * @param conn          database connection
	 * @param userCtx       user context
	 * @param addedColumns  columns to be considered
	 * @param addedAliases  table aliases
	 * @param query         query string
	 * @param reportOptions report options key-value pairs
	 * @param execParams    execution parameters
	 *
	 * @throws Exception
	 */
	private void buildRolapQuery( Connection conn, UserContext userCtx, List<QueryItem> addedColumns, List<QueryItem> addedAliases, PivotQuery query, Properties reportOptions, ExecuteParams execParams ) throws Exception {
		if ( addedColumns != null && addedColumns.size() > 0 ) {

			if ( execParams != null && execParams.mode == 5 ) {
				for ( int i = 0; i < addedColumns.size(); i++ ) {
					if ( addedColumns.get( i ).id.equals( execParams.itemId ) ) {
						addedColumns.get( i ).setSortIndex( execParams.index + 1 );
					}
				}
			}

			// select clause
			query.sqlText = "SELECT";

			if ( "T".equals( reportOptions.getProperty( "isdistinct" ) ) ) {
				query.sqlText += " DISTINCT";
			}

			loadFilters( conn, userCtx, ( Set ) null );
			Node securityFilter = XmlDocument.selectNode( cubeDocument.rootNode, "/smsg/item/SecurityFilter" );

			// Selecting the items first registers their tables and joins in columnTypes and
			// joinEdges, which buildFromClause needs, and fills groupByClause and selectClause.
			processItems( conn, userCtx, addedColumns, addedAliases, false, new HashMap(), query, execParams );
			query.columnsText = query.buildColumns();  //create select part

			// Security, cell and sheet filters are ANDed onto whereClause in that order. Building
			// them can register further tables, so they also must precede buildFromClause.
			applySecurityFilters( conn, userCtx, securityFilter, query );

			// filter by execParams
			applyCellFilter( conn, userCtx, query, execParams );

			// where clause
			if ( sheetNode != null )
				applyAllFilters( conn, userCtx, query, false, null );

			query.sqlText += " \nFROM \n";

			// addedAliases is the list in which buildFromClause looks for UDG items.
			buildFromClause( addedColumns, addedAliases, query );
		}
	}

	/**
	 * parse collected security filters
	 *
	 * @param conn           database connection
	 * @param userCtx        user context
	 * @param securityFilter security filter node
	 * @param query          query to extend
	 *
	 * @throws Exception
	 */
	private void applySecurityFilters( Connection conn, UserContext userCtx, Node securityFilter, PivotQuery query ) throws Exception {
		String fWhere = null;
		if ( userCtx != null && securityFilter != null && securityFilter.hasChildNodes() ) {
			List filterNodes = XmlDocument.getChildElements( securityFilter );
			for ( int i = 0; i < filterNodes.size(); i++ ) {
				Node filter = ( Node ) filterNodes.get( i );
				if ( "Filter".equals( XmlDocument.getNodeName( filter ) ) ) {
					Properties filterProps = XmlDocument.attributesToProperties( filter );
					String active = filterProps.getProperty( "active" );
					String auth = filterProps.getProperty( "authuid" );

					// Only active filters with a non-empty authuid apply, and only when one of its
					// ';'-separated group ids equals one of the user's groups; e.g. authuid
					// "g1;g2" applies to a member of g2. A filter without authuid is skipped.
					if ( "T".equals( active ) ) {
						boolean move = false;
						if ( auth != null && !"".equals( auth ) ) {
							String[] groups = auth.split( ";" );
							for ( int j = 0; j < groups.length; j++ ) {
								String group = groups[j];
								for ( int k = 0; k < userCtx.groups.size(); k++ ) {
									if ( userCtx.groups.get( k ).groupId.equals( group ) ) {
										move = true;
										break;
									}
								}
								if ( move == true ) break;
							}

							if ( move == true ) {
								// The parsed conditions overwrite the conditions field, and their
								// text is ANDed onto whereClause.
								conditions = parseFilterNodes( conn, userCtx, filter );
								fWhere = buildSqlWhere( conn, userCtx, conditions );

								if ( fWhere != null && !"".equals( fWhere ) ) {
									if ( query.whereClause != null && !"".equals( query.whereClause ) )
										query.whereClause += " AND " + fWhere;
									else
										query.whereClause = fWhere;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * apply execParams - put cell execParams to query
	 *
	 * @param conn       database connection
	 * @param userCtx    user context
	 * @param query      query to extend
	 * @param execParams execution parameters
	 */
	private void applyCellFilter( Connection conn, UserContext userCtx, PivotQuery query, ExecuteParams execParams ) {
		if ( execParams != null && execParams.mode == 5 ) {
			List cond = new ArrayList(); //subset of conditions

			QueryItem column = null;
			for ( int j = 0; j < query.items.size(); j++ ) {
				if ( query.items.get( j ).id.equals( execParams.itemId ) ) {
					column = query.items.get( j );
					break;
				}
			}

			// Only an item of itemType 90 named by execParams.itemId gets conditions. Type-1
			// params take header children counting down from execParams.index, e.g. index 3 with
			// three type-1 params gives children 3, 2 and 1. Type-2 params find their item by uid
			// and are skipped when none matches.
			if ( column != null && column.itemType == 90 ) {
				int prop_offset = 0;
				for ( int i = 0; i < execParams.params.size(); i++ ) {
					FilterParam param = execParams.params.get( i );
					if ( param.getType() == 1 ) {
						QueryItem headerColumn = column.children.get( execParams.index - prop_offset++ );
						// Each value is quoted for the column's data type. The condition's
						// operator is "=", while setValues also receives the param's own operator.
						String value = quoteValue( param.getValue(), headerColumn.dataType, "=", false );
						String operator = param.getOperator();
						FilterCondition line = new FilterCondition();
						line.name = "Condition";
						line.operator = "=";
						line.items.add( headerColumn );
						line.setValues( value, operator, null );
						cond.add( line );
					}
					else if ( param.getType() == 2 ) { //value execParams definition
						QueryItem headerColumn = null;
						for ( int j = 0; j < query.items.size(); j++ ) {
							if ( query.items.get( j ).id.equals( param.getUid() ) ) {
								headerColumn = query.items.get( j );
								break;
							}
						}
						if ( headerColumn != null ) {
							String value = quoteValue( param.getValue(), headerColumn.dataType, "=", false );
							String operator = param.getOperator();
							FilterCondition line = new FilterCondition();
							line.name = "Condition";
							line.operator = "=";
							line.items.add( headerColumn );
							line.setValues( value, operator, null );
							cond.add( line );
						}
					}
				}
				// All cell conditions are ANDed; an empty list gives no text.
				String fWhere = buildSqlWhere( conn, userCtx, cond );
				if ( fWhere != null && !"".equals( fWhere ) )
					if ( query.whereClause != null && !"".equals( query.whereClause ) )
						query.whereClause += " AND " + fWhere;
					else
						query.whereClause = fWhere;
			}
		}
	}

	/**
	 * Used by the NoSQL builder. AuxFilter conditions already parsed into aggregates become SQL
	 * WHERE and HAVING text. PromptFilter and Filter become JSON filter objects for $match.
	 * DashboardFilter conditions become SQL ANDed onto whereClause.
	 */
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
				XmlDocument.selectNode(this.sheetNode, "Sheet/PromptFilter"), promptFilter);
		addJsonFilter(promptFilter);

		Node filterNode = XmlDocument.selectNode(this.sheetNode, "Sheet/Filter");
		JSONObject mongoFilter = new JSONObject();
		buildMongoFilter(connection, user, filterNode,
				mongoFilter);
		addJsonFilter(mongoFilter);

		String sqlFilter = buildConditions(connection, user,
				XmlDocument.selectNode(this.sheetNode, "Sheet/DashboardFilter"));
		if (sqlFilter != null && !"".equals(sqlFilter)) {
			if (query.whereClause != null && !"".equals(query.whereClause))
				query.whereClause += " AND " + sqlFilter;
			else
				query.whereClause = sqlFilter;
		}
	}

	private void addJsonFilter(JSONObject filter) {
		// Empty and JSON-null objects are dropped, so a missing filter node adds nothing to
		// $match.
		if (!filter.isEmpty() && !filter.isNullObject())
			this.jsonFilters.add(filter);
	}

	/**
	 * Parses the sheet's AuxFilter, PromptFilter, Filter and HavingFilter, and the request's
	 * dfilter Filter and HavingFilter, into the lists applyAllFilters reads. A missing node leaves
	 * its list as it was. readFilterNodes also fills groupConditions and measureFilters as it
	 * goes.
	 */
	private void loadFilters(Connection connection, UserContext user,
			Set<String> columnIds) throws Exception {
		Node dfilterNode = this.xmlDocument.selectNode("/smsg/item/dfilter");

		Node auxFilterNode = XmlDocument.selectNode(this.sheetNode, "Sheet/AuxFilter");
		if ((auxFilterNode != null) && (auxFilterNode.hasChildNodes())) {
			this.aggregates = readFilterNodes(connection, user,
					auxFilterNode);
		}
		Node promptFilterNode = XmlDocument.selectNode(this.sheetNode, "Sheet/PromptFilter");
		if (promptFilterNode != null) {
			this.extraItems = parseFilterNodes(connection, user,
					promptFilterNode);
		}
		Node sheetFilterNode = XmlDocument.selectNode(this.sheetNode, "Sheet/Filter");
		if (sheetFilterNode != null) {
			this.columnItems = parseFilterNodes(connection, user,
					sheetFilterNode);
		}
		Node sheetHavingNode = XmlDocument.selectNode(this.sheetNode, "Sheet/HavingFilter");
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

	/**
	 * Appends the loaded filters to the query in a fixed order. New text is combined as "(old) AND
	 * (new)", e.g. where "a = 1" plus "b = 2" gives "(a = 1) AND (b = 2)"; only the final
	 * DashboardFilter text is added with a plain AND. The AuxFilter block runs only when the
	 * sheet's AuxFilter has children. Prompt, dfilter and sheet filters go to WHERE, and the two
	 * having lists go to HAVING.
	 */
	private void applyAllFilters(Connection connection, UserContext user,
			PivotQuery query, boolean filterPrompt, Set<String> columnIds)
			throws Exception {
		Node auxFilterNode = null;

		auxFilterNode = XmlDocument.selectNode(this.sheetNode, "Sheet/AuxFilter");
		if ((auxFilterNode != null) && (auxFilterNode.hasChildNodes())) {
			// Index 0 of the result goes to WHERE, index 1 to HAVING.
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

			// Each reportfilter group is ANDed separately.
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
					QueryItem colItem = this.columnList
							.get(i);
					String colFilter = colItem.filterExpression;
					List subItems = colItem.children;
					for (int j = 0; j < subItems.size(); ++j) {
						QueryItem subItem = (QueryItem) subItems
								.get(j);

						// Each child's state is reset and its select expression is built without
						// aggregation; that expression then replaces the child's name in the
						// filter expression.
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

		// Filter nodes attached to the query itself are parsed here, at the time of use.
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
				XmlDocument.selectNode(this.sheetNode, "Sheet/DashboardFilter"));
		if (sqlFilter != null && !"".equals(sqlFilter)) {
			if (query.whereClause != null && !"".equals(query.whereClause))
				query.whereClause += " AND " + sqlFilter;
			else
				query.whereClause = sqlFilter;
		}
	}

	private Properties buildColumnProperties(Connection connection, UserContext user,
			QueryItem item) {
		// Returns columnfieldid, the SQL expression of the filter item, and columnfieldname, its
		// display name, chosen by valueType: 11 a single column, 17 a formula with its operands
		// filled, 22 and 71 a date expression or an operand column, 23 operand formulas. Any other
		// valueType leaves columnfieldid empty, which callers treat as no column.
		Properties fieldProps = new Properties();

		String columnExpr = "";
		String columnValue = item.getName(false);

		// identifier quote characters for the current database type
		String[] connStrings = quoteChars(this.dbType);

		switch (item.valueType) {
		case 11: {
			String baseTable = item.path;
			if (item.sourceIds.size() > 0) {
				String v2 = item.sourceIds.get(0);
				String fieldVal;
				if (this.mode == MODE_EXECUTE_SQL) {
					fieldVal = item.aliases.get(0);
				} else {
					fieldVal = item.columnNames.get(0);
				}
				// With a base path, the source id minus any last '#' suffix is compared with
				// tableId, e.g. "orders#1" gives "orders". On a match the field is the path's last
				// segment, e.g. ".../cust_id" gives cust_id; otherwise the source id itself is the
				// field name.
				if ((baseTable != null) && (!("".equals(baseTable)))) {
					if ((v2.indexOf("#") > -1) ? v2.substring(0, v2.lastIndexOf("#")).equals(item.tableId) : v2.equals(item.tableId)) {
						this.findOrAddItem(connection, user, v2, "", baseTable, 0, connStrings);
						fieldVal = baseTable.substring(baseTable.lastIndexOf("/") + 1);
					} else {
						this.findOrAddItem(connection, user, v2, "", v2, 0, connStrings);
						fieldVal = v2;
					}
				}
				String columnRef;
				// Execute-SQL columns come from derived table t__t1_; otherwise the registered
				// table's alias qualifies the field.
				if (this.mode == MODE_EXECUTE_SQL) {
					propagateItem(item);
					columnRef = "t__t1_." + connStrings[0] + fieldVal + connStrings[1];
				} else {
					ModelTable dataInfo = findOrAddItem(connection, user, v2, item.dataSource, item.columnNames.get(0),
							item.dataTypes.get(0).intValue(), connStrings);
					columnRef = dataInfo.tableAlias + "." + fieldVal;
				}
				columnExpr = columnRef;
			}
			break;
		}
		case 17: {
			columnExpr = item.formula;
			// Each operand's name in the formula is replaced by its table-qualified column; with
			// an empty formula the expression stays empty.
			for (int i = 0; i < item.sourceIds.size(); ++i) {
				String v2 = item.sourceIds.get(i);
				String fieldName = null;
				fieldName = item.columnNames.get(i);
				ModelTable dataInfo = findOrAddItem(connection, user, v2, item.dataSource, item.columnNames.get(i),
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

			// valueType 71 forces resultType 4. resultType 1 fills every child's name into the
			// date expression; 2, 4 and 5 return the first operand's column; any other value
			// leaves the expression empty.
			String rightExpr = replaceDateMacros(item.dateExpression, this.dbType);
			if (item.valueType == 71)
				item.resultType = 4;
			for (int i = 0; i < item.children.size(); ++i) {
				QueryItem operItem = item.children.get(i);
				String v2 = operItem.columnNames.get(0);
				String fieldName = operItem.sourceIds.get(0);
				String fieldVal = null;
				ModelTable dataInfo = findOrAddItem(connection, user, fieldName, operItem.dataSource,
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
			// Operand columns are qualified by table name rather than alias. Within an operand,
			// each source continues the same formula, and a later operand's result replaces an
			// earlier one.
			for (int i = 0; i < item.children.size(); ++i) {
				QueryItem operItem = item.children.get(i);
				for (int j = 0; j < operItem.sourceIds.size(); ++j) {
					String v2 = operItem.sourceIds.get(j);
					String fieldName = null;
					fieldName = operItem.columnNames.get(j);
					ModelTable dataInfo = findOrAddItem(connection, user, v2, operItem.dataSource,
							operItem.columnNames.get(j), operItem.dataTypes.get(j).intValue(),
							connStrings);
					String fieldVal = dataInfo.tableName + "." + fieldName;
					if (!("".equals(operItem.formula))) {
						leftExpr = operItem.formula;
						columnExpr = NumberParser.replace(j == 0 ? leftExpr : columnExpr, operItem.children.get(j).getName(false), fieldVal);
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

    /**
     * Result of buildSelectPart for one item. addColumn puts expression into the select list and,
     * unless aggregated, alias into GROUP BY. description holds an added AS name, columns the
     * result column definitions, and position the last used column position. alreadyPresent means
     * the expression was selected before, and addColumn skips it.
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
     * Builds the select text of one item, recursing into children. The selected item's type
     * decides the form: 11 gives a dimension column with its joins, code and sort columns and
     * range filter; 22 and 71 a grouped expression or lat/lng pair; 17, or 11 with displayMode 3,
     * an aggregated measure; FormulaMeasure its children's aggregates; 90 the literal ''.
     * addedConditions dedupes within one query by expression, by id + "_" + aggregation, or by id.
     * Tables, joins and cubeQuery fields change as side effects.
     */
    private Condition buildSelectPart(Connection conn,
                                      UserContext userContext, List<com.velradex.metaobject.QueryItem> conditionList,
                                      List<com.velradex.metaobject.QueryItem> orderList,
                                      boolean isSubquery, com.velradex.metaobject.QueryItem item,
                                      boolean buildAggregates,
                                      Map<String, Condition> addedConditions, com.velradex.report.pivot.PivotQuery cubeQuery,
                                      ExecuteParams executeParams, boolean isForDashboard, boolean skipUnselected) {
        String columnExpression;
        Condition condition = new Condition();
        String tableName = null;
        int dim = -1;
        // dim counts select positions from the query's current column count, or from -1 without a
        // query, and ends as the condition's position.
        if (cubeQuery != null)
            dim = cubeQuery.columnCount;
        // Offset used to number a second instance of a root table as tables.size() + alias, after
        // which alias grows; e.g. 7 tables give 12 for the first such instance.
        int alias = 5;
        String[] operators = this.quoteChars(this.dbType);
        // MODE_MCUBE selects dimensionColumn directly and adds no joins.
        boolean dimensionMode = this.mode == MODE_MCUBE;
        boolean skipPart = false;
        com.velradex.metaobject.QueryItem item2;

        // A type-90 item selects its child at getSelectedIndex. An index beyond the children makes
        // the item itself the choice, with skipPart set, which yields the literal ''. In dashboard
        // calls, a displayMode 1 item is skipped the same way.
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
            List<com.velradex.metaobject.QueryItem.Restriction> list = item2.restrictions;
            // An itemType 11 with no tables outside MODE_MCUBE yields a Condition with a null
            // expression and no columns.
            if (item2.tables.size() > 0 || dimensionMode == true) {
                if ((item2.tables.size() > 0)) {
                    tableName = item2.tables.get(0);
                }
                String item2KeyColumn = null;
                ModelTable table1 = null;
                ModelTable table2 = null;
                String hierKs = null;
                // MODE_MCUBE selects dimensionColumn. Other modes take the first column, quoted
                // when it contains a space, e.g. order date becomes "order date" under double
                // quotes, while hierKs keeps the bare name.
                if (dimensionMode == true) {
                    item2KeyColumn = item2.dimensionColumn;
                } else {
                    item2KeyColumn = item2.columns.get(0);
                    hierKs = item2KeyColumn;
                    if ((item2KeyColumn.indexOf(" ") > -1)) {
                        item2KeyColumn = operators[0] + item2KeyColumn + operators[1];
                    }
                }

                String aggregation = item2.aggregation;
                // An aggregated dimension (aggregation set, aggregates on, no range) starts from a
                // template such as SUM([<key>]) or COUNT(DISTINCT [<key>]). The item is then
                // rebuilt without aggregation, and its column replaces the key placeholder, giving
                // e.g. SUM(n21.amount). The dedupe key is id + "_" + aggregation.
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

                    List<com.velradex.metaobject.QueryItem> items = new ArrayList<com.velradex.metaobject.QueryItem>();
                    items.add(item2);
                    for (int i = 0; i < items.size(); i++) {
                        com.velradex.metaobject.QueryItem it = items.get(i);
                        // displayMode is reset so that the rebuild yields a plain column.
                        it.displayMode = 0;
                        Condition childCondition = buildSelectPart(conn, userContext,
                                items, orderList, isSubquery, it, false,
                                addedConditions, cubeQuery, executeParams, isForDashboard,
                                skipUnselected);
                        String text = childCondition.getExpression();
                        if (!"".equals(columnExpression)) {
                            String src = columnExpression;
                            String t = item2.getKey(false);
                            if (mode != MODE_MCUBE) {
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
                        // Aggregating a single item before any table is registered selects
                        // straight from its root table.
                        if (buildAggregates == true && conditionList.size() == 1 && columnTypes.size() == 0) {
                            tableName = rootNode;
                            if (!columnTableMap.containsKey(rootNode + "#0")) {
                            }
                        }
                        // On its root table, one table plays both roles. When the code path
                        // differs from the key path and the column is the code column, the key
                        // column is selected instead; e.g. key path .../cust_id, code path
                        // .../cust_code and column cust_code give cust_id.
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
                                if (!hierKs.equals(tmp) && hierK2.equals(hierKs)) {
                                    item2KeyColumn = tmp;
                                    if ((item2KeyColumn.indexOf(" ") > -1)) {
                                        item2KeyColumn = operators[0] + item2KeyColumn + operators[1];
                                    }
                                }
                            }
                        } else if (dimensionMode == false) {
                            // Otherwise the item's table and a new instance of the root table are
                            // registered and joined from the item column to the key path's last
                            // segment. joinType 1 and 2 make the join left or right outer, and the
                            // join is kept only when both columns resolve.
                            table1 = this.findOrAddItem(conn, userContext, tableName, "", null, cubeLevel, operators);
                            cubeLevel = this.tables.size() + alias++;
                            table2 = this.findOrAddItem(conn, userContext, item2.rootTable, "", null, cubeLevel, operators);
                            String q = keyPath.substring(keyPath.lastIndexOf("/") + 1);
                            JoinCondition joinCondition = new JoinCondition(this.columnTableMap, table1, item2KeyColumn, table2, q);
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
                        // Without a key path the table is registered under the item's prefix and
                        // first level, except for subqueries, MODE_MCUBE and skipped parts, which
                        // need no table.
                        if (isSubquery == false && dimensionMode == false && skipPart == false) {
                            table1 = this.findOrAddItem(conn, userContext, tableName, item2.tablePrefix, item2.columns.get(0), item2.levels.get(0).intValue(), operators);
                        }
                    }
                    String hierVal3 = null;
                    if (skipPart == true) {
                        columnExpression = "''";
                    } else {
                        // Subqueries and MODE_MCUBE select from the fixed alias t__t1_ instead of
                        // a joined table alias.
                        if (!isSubquery && dimensionMode != true) {
                            columnExpression = table1.alias + "." + item2KeyColumn;
                        } else {
                            columnExpression = "t__t1_." + operators[0] + item2KeyColumn + operators[1];
                        }
                        // Date, datetime and timestamp columns (typeCode 3 to 5) are wrapped by
                        // formatDateColumn when aggregating.
                        int type = this.typeCode(item2.dataType);
                        if (buildAggregates &&
                                (type == 3 ||
                                        type == 4 ||
                                        type == 5)) {
                            columnExpression = this.formatDateColumn(columnExpression, type, this.dbType);
                        }
                    } // if..else
                    String h = columnExpression;

                    // An expression already selected is reused when not aggregating, or when the
                    // map holds the key <expression>_c<id>. Otherwise it is selected again under c
                    // plus the id without dashes, e.g. id "ab-12" gives "... AS cab12". h keeps
                    // the bare expression for GROUP BY.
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
                        // When aggregating a dimension with a code path, the code column (the last
                        // segment of codePath) is appended from the root-table instance, unless it
                        // is the item's own key column on the same table. Restrictions move to
                        // that table, and codeJoins records it. A sort path adds a sort column the
                        // same way, recorded in columnMap.
                        String t = codePath.substring(codePath.lastIndexOf("/") + 1);
                        if (list != null && list.size() > 0) {
                            for (int i = 0; i < list.size(); i++) {
                                list.get(i).tableName = table2.tableName;
                            }
                            table2.restricted = true;
                            table2.restrictions = list;
                        }
                        if ((t.indexOf(" ") > -1)) {
                            t = operators[0] + t + operators[1];
                        }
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

                    // Columns follow select order. With a column count of 4, the value column
                    // moves dim to 5, a code column records 5 and moves dim to 6, and a sort
                    // column records 6 and ends at 7.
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
                        // With rangeMode 1, a range on the bare expression is ANDed onto the
                        // query's where clause, from valueFrom/valueTo for rangeType 2 or
                        // rangeFrom/rangeTo for rangeType 1. Bounds are ordered by min and max,
                        // e.g. 50 and 10 give (h >= 10.0 AND h <= 50.0). NaN bounds add nothing.
                        if (executeParams != null && executeParams.rangeMode == 1) {
                            String newWhatClause = null;
                            if ((item2.rangeType == 2) && !Double.isNaN(executeParams.valueFrom) &&
                                    !Double.isNaN(executeParams.valueTo)) {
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
            // Date macros are expanded first, and GroupField kind forces groupMode 4. groupMode 1
            // fills every child's placeholder in the expression. Modes 2, 4, 5 and 6 take the
            // first usable child's expression; mode 4 also takes its id and data type for the
            // column. Mode 6 keeps the quoted constant only when there are no children, and
            // groupMode 3 builds the lat/lng pair.
            String time = replaceDateMacros(item2.expression, this.dbType);
            if (item2.kind.equals("GroupField"))
                item2.groupMode = 4;
            if (item2.groupMode != 3) {
                if (item2.groupMode == 1) {
                    columnExpression = time;
                } else if (item2.groupMode == 6) {
                    columnExpression = "'" + (item2.constantValue == null ? "" : item2.constantValue) + "'";
                }
                String c3 = columnExpression;
                String databaseType = item.id;
                String id1 = item2.dataType;
                for (int i = 0; i < item2.children.size(); i++) {
                    com.velradex.metaobject.QueryItem child = item2.children.get(i);
                    Condition numChildCondition = null;
                    // In groupMode 1, children are built without the dedupe map, so a column used
                    // elsewhere is repeated inside the expression rather than aliased.
                    if (item2.groupMode == 1) {
                        numChildCondition = this.buildSelectPart(conn, userContext, item2.children, orderList, isSubquery, child, false, null, cubeQuery, executeParams, isForDashboard, skipUnselected);
                    } else {
                        numChildCondition = this.buildSelectPart(conn, userContext, item2.children, orderList, isSubquery, child, false, addedConditions, cubeQuery, executeParams, isForDashboard, skipUnselected);
                    }

                    // A child selected before is re-selected under alias c<id without dashes>,
                    // unless that aliased form is already in the map too, in which case the child
                    // is skipped.
                    if (numChildCondition.alreadyPresent) {
                        String aliasName = "c" + item2.id.replaceAll("-", "");
                        String cKey = numChildCondition.getExpression() + " AS " + aliasName;
                        if (!addedConditions.containsKey(cKey)) {
                            // update condition
                            numChildCondition.setExpression(cKey);
                            numChildCondition.setDescription(aliasName);
                            numChildCondition.alreadyPresent = false;
                        }

                        if (numChildCondition.alreadyPresent) {
                            continue;
                        }
                    }

                    // get expression and alias
                    String colExp = numChildCondition.getExpression();
                    String colAlias = numChildCondition.getAlias();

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
                // Needs both items. It sets the ZOOMLEVEL constant to numeric 10 and joins the
                // latitude and longitude expressions with ",\n\t" into one condition. latKey and
                // columnDimension record the _lat and _lng names, and the builder is marked dirty.
                if (item2.latitudeItem != null && item2.longitudeItem != null) {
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

                condition.setExpression(lvalue);
                condition.setAlias(lng);
            }
            // A 22 or 71 item counts as one position, even when it yields two lat/lng columns.
            ++dim;
        } else if (item2.itemType == 17 || (item2.itemType == 11 && item2.displayMode == 3)) {
            String aggFunc = null;

            List<com.velradex.metaobject.QueryItem> measureItems = null;
            int numItem = 0;
            // A Metric uses its aggregation. Without one it uses SUM for numeric data types and
            // COUNT otherwise, and inside a subquery the bare key placeholder, with NULL as the
            // aggregation part of the dedupe key.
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
                measureItems = new ArrayList<com.velradex.metaobject.QueryItem>();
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
                // Other measures start from their formula and children. A repeat returns the first
                // condition's text, and the entry is stored only when aggregating.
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
            // Each operand is built without aggregation and replaces its placeholder: the item's
            // own key for a Metric, otherwise child i's key, plus any "field" placeholder.
            for (int i = 0; i < measureItems.size(); i++) {
                com.velradex.metaobject.QueryItem child = measureItems.get(i);
                child.displayMode = 0;
                Condition numChildCondition = this.buildSelectPart(conn, userContext, measureItems, orderList, isSubquery, child, false, addedConditions, cubeQuery, executeParams, isForDashboard, skipUnselected);
                String text = numChildCondition.getExpression();
                if (!"".equals(columnExpression)) {
                    String src = columnExpression;
                    String t = null;
                    if (numItem == 1) {
                        t = item2.getKey(false);
                    } else {
                        t = item2.children.get(i).getKey(false);
                    }
                    // Skipped in MODE_MCUBE, so the bracketed key form stays in the expression.
                    if (mode != MODE_MCUBE) {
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
            if (buildAggregates) {
                cubeQuery.columns.add(new ColumnDef(item2.id, item2.dataType));
                dim++;
            } // if
        } else if (item2.kind.equals("FormulaMeasure")) {
            String expressions = null;
            String aliases = null;
            int count = 0;
            // Children are built with aggregation and joined by ", \t\n", and their columns are
            // collected. Children already present are left out; when all are, the expression is
            // null and addColumn adds nothing.
            for (int i = 0; i < item2.children.size(); i++) {
                com.velradex.metaobject.QueryItem child = item2.children.get(i);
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
            // Reached when the chosen item itself is type 90. It selects '', aliased c<id> when ''
            // was already selected by another item.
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

        condition.position = dim;
        return condition;
    }

    /**
     * Adds each item through addColumn, sharing one dedupe map. A ChartMeasure is replaced by
     * items built from its definition's CellOption AxisMetric children and ValueMetric, and turns
     * off useAliases; a definition that cannot be found adds nothing.
     */
    public void processItems(Connection pool, UserContext uc, List<QueryItem> cbItems, List<QueryItem> whereItems, boolean whereIncludesChildren,
            Map<String, Condition> namedExpressions, PivotQuery pivotQuery, ExecuteParams execParams) throws Exception {
        boolean levelItemFound = false;
        boolean levelChildFound = false;
        for (int i = 0; i < cbItems.size(); i++) {
            QueryItem item = cbItems.get(i);
            if (item.kind != null && item.kind.equals("ChartMeasure")) {
                useAliases = false;
                MetaObject md = this.owner.getMetaObject(pool, uc, item.itemKey, true);
                if (md != null) {
                    String xml = this.owner.getContentXml(pool, uc, md, true, 0);

                    XmlDocument xmlDoc = new XmlDocument(xml);
                    Node nCellOption = xmlDoc.selectNode("/smsg/item/CellOption");
                    if (nCellOption != null && nCellOption.hasChildNodes()) {
                        Node child;
                        Properties props;
                        QueryItem newItem;
                        Node chldx;
                        for (int m = 0; m < nCellOption.getChildNodes().getLength(); m++) {
                            if (nCellOption.getChildNodes().item(m).getNodeName().equals("AxisMetric")) {
                                child = nCellOption.getChildNodes().item(m);
                                for (int x = 0; x < child.getChildNodes().getLength(); x++) {
                                    chldx = child.getChildNodes().item(x);
                                    if (chldx.getNodeType() == Node.ELEMENT_NODE) {
                                        props = XmlDocument.toProperties(chldx);
                                        newItem = new QueryItem(pool, this.owner, uc, props, "queryitem", this.mode, this.dateFormat, 0, true);

                                        addColumn(pool, uc, cbItems, whereItems, whereIncludesChildren, namedExpressions, pivotQuery, newItem, i, execParams,
                                                levelItemFound, levelChildFound);
                                    }
                                }
                            } else if (nCellOption.getChildNodes().item(m).getNodeName().equals("ValueMetric")) {
                                child = nCellOption.getChildNodes().item(m);
                                props = XmlDocument.toProperties(child);
                                newItem = new QueryItem(pool, this.owner, uc, props, "queryitem", this.mode, this.dateFormat, 0, true);

                                addColumn(pool, uc, cbItems, whereItems, whereIncludesChildren, namedExpressions, pivotQuery, newItem, i, execParams,
                                        levelItemFound, levelChildFound);
                            }
                        }
                    }
                }
            } else {
                addColumn(pool, uc, cbItems, whereItems, whereIncludesChildren, namedExpressions, pivotQuery, item, i, execParams, levelItemFound, levelChildFound);

                // After the first level-1 type-90 item, levelItemFound reaches later items as
                // buildSelectPart's dashboard flag, so later items with displayMode 1 are selected
                // as ''. It stays false when execParams.runMode is 5 for this item and its level
                // reaches the last child.
                if ((item.itemType == 90) && (item.level == 1) && (!levelItemFound)) {
                    levelItemFound = true;

                    if ((execParams != null) && (execParams.runMode == 5) && (execParams.itemKey.equals(item.itemKey)) && (execParams.level >= item.children.size() - 1)) {
                        levelItemFound = false;
                    }
                }
            }
        }
    }

    /**
     * Appends one item's condition to the query unless it is a duplicate or has no expression.
     * Non-aggregated items extend groupByClause by alias and join groupItems; aggregated ones join
     * measureItems. The select text gets a leading space at index 0 and ", \n\t" otherwise, and
     * the condition's columns are appended.
     */
    private void addColumn(Connection pool, UserContext uc, List<QueryItem> cbItems, List<QueryItem> whereItems, boolean whereIncludesChildren,
            Map<String, Condition> namedExpressions, PivotQuery pivotQuery, QueryItem item, int index, ExecuteParams execParams,
            boolean levelItemFound, boolean levelChildFound) {
        Condition cond = buildSelectPart(pool, uc, cbItems, whereItems, whereIncludesChildren, item, true, namedExpressions, pivotQuery, execParams,
                levelItemFound, levelChildFound);
        if (!cond.alreadyPresent) {
            String expression = cond.getExpression();
            String alias = cond.getAlias();
            item.condition = cond;
            if (expression != null) {
                pivotQuery.columnPosition = cond.position;
                // non-aggregated columns are also grouped on
                if (!cond.aggregated) {
                    if ("".equals(pivotQuery.groupByClause)) {
                        pivotQuery.groupByClause = alias;
                    } else {
                        pivotQuery.groupByClause = pivotQuery.groupByClause + ", " + alias;
                    }
                    pivotQuery.groupItems.add(item);
                } else {
                    pivotQuery.measureItems.add(item);
                }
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

    // Replaces the first $DATE_RULE(expression)$ macro with the SQL expression for the given database type.
    private String replaceDateMacros(String clause, int dbType) {
        String result = clause;

        if (clause != null) {
            // Only the first $DATE_ macro is replaced. It ends at the next '$', which must exist,
            // e.g. "x + $DATE_YYYY(o.d)$" gives rule YYYY and argument o.d. Without parentheses
            // the macro is removed and nothing takes its place.
            int pos = clause.indexOf("$DATE_");
            if (pos > -1) {
                int end = clause.indexOf("$", pos + 1);
                String macroCode = clause.substring(pos + "$DATE_".length(), end);

                String newClause = "";
                int macroPos = macroCode.indexOf("(");
                int macroEnd = macroCode.lastIndexOf(")");
                if ((macroPos > -1) && (macroEnd > -1)) {
                    String rule = macroCode.substring(0, macroPos);
                    String condition = macroCode.substring(macroPos + 1, macroEnd);

                    String customFormat = null;
                    // CUSTOM splits at the first comma: $DATE_CUSTOM(o.d, 'yyyy')$ gives argument
                    // o.d and format 'yyyy'.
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

                    // The SQL form depends on the dbType group: 10-12 use DATEPART, 30-31 and 1-4
                    // TO_CHAR, 52, 53 and 58 EXTRACT, and 5 DATE_FORMAT; e.g. YYYY on code 52
                    // gives EXTRACT(YEAR FROM o.d). Other codes or an unknown rule leave newClause
                    // empty, so the macro is removed.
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
                                    newClause = "to_char(" + condition + ", 'HH24')";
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
                                    newClause = "TO_CHAR(" + condition + ", 'W')";
                                    break;
                                case 6:
                                    newClause = "EXTRACT(DOW FROM " + condition + ")";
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
                                    newClause = "DATE_FORMAT(" + condition + ", '%b %e, %Y %k-%i')";
                            }
                            break;
                    }
                }

                result = clause.substring(0, pos) + newClause + clause.substring(end + 1);
            }
        }
        return result;
    }

    /**
     * Appends the FROM part for the tables this query registered in columnTypes, then WHERE, GROUP
     * BY, HAVING and ORDER BY. One table is named directly. Several are linked by shared joins,
     * lone tables by shortest join paths, and separate groups are bridged before join text is
     * emitted table by table. Each used table publishes TABLE_ALIAS_ constants. A missing UDG item
     * sets errorMessage and returns without FROM text.
     */
    private void buildFromClause(final List<QueryItem> selectedCols, final List<QueryItem> selectedFilters, PivotQuery query) {
        final List<ModelTable> cTypes = new ArrayList<>();
        final List<ModelTable> codeColumns = new ArrayList<>();
        final String[] quotes = quoteChars(dbType);
        for (final String code : columnTypes.keySet()) {
            cTypes.add(columnTypes.get(code));
        }
        for (final String code : codeJoins.keySet()) {
            codeColumns.add(codeJoins.get(code));
        }
        String udgCondition = null;
        // For each used table, the first field mapping with its code is collected; a selected
        // filter item with that udgKey must then supply the ids.
        if (cubeModel.fieldMappings().size() > 0) {
            final List<UdgMapping> mapElLookups = new ArrayList<UdgMapping>();
            for (int i = 0; i < cTypes.size(); ++i) {
                final ModelTable tq = cTypes.get(i);
                for (int j = 0; j < cubeModel.fieldMappings().size(); ++j) {
                    if (tq.code.equals(cubeModel.fieldMappings().get(j).tableCode)) {
                        mapElLookups.add(cubeModel.fieldMappings().get(j));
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
                        errorMessage = null;
                        if (deData != null) {
                            errorMessage = ErrorResponse.create(402, deData.server, null, dateFormat, null);
                            errorMessage = NumberParser.replace(errorMessage, "(UDGTABLE)", mapEl.tableCode);
                        }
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
                    // Ids parsed from the item name are matched to the mapping columns in order;
                    // e.g. columns /m/s/t/c1 and /m/s/t/c2 with ids 7 and 9 give s.t.c1=7 AND
                    // s.t.c2=9, padded with spaces.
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
            final Map<String, ModelTable> allTables = new HashMap<String, ModelTable>();
            final List<ModelTable> solos = new ArrayList<ModelTable>();
            final List<JoinCondition> joins = new ArrayList<JoinCondition>();
            // Each table looks for the first join it shares with another used table, compared by
            // join key. Such a join adds both ends to allTables; a table without one is kept as a
            // solo.
            for (int l = 0; l < cTypes.size(); ++l) {
                JoinCondition joinPath = null;
                final ModelTable t1 = cTypes.get(l);
                for (int k2 = 0; k2 < cTypes.size(); ++k2) {
                    final ModelTable t2 = cTypes.get(k2);
                    if (!t1.getKey().equals(t2.getKey())) {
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
            // A solo table is reached through findJoinPath over the used tables, which adds every
            // join and end table of the path; with no path, the table is added alone.
            if (solos.size() > 0) {
                for (int k3 = 0; k3 < solos.size(); ++k3) {
                    final ModelTable tb = solos.get(k3);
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
            final List<ModelTable> mTables = new ArrayList<ModelTable>();
            while (iter.hasNext()) {
                mTables.add(allTables.get(iter.next()));
            }
            // split the tables into groups that are already connected to each other
            final List<Map<String, ModelTable>> groupTables = new ArrayList<Map<String, ModelTable>>();
            int joinDepth = 0;
            // Each pass seeds a group with the first remaining table and grows it through
            // connectTables; the cap of 100 passes bounds the loop.
            for (int k5 = 0; mTables.size() > 0 && k5 < 100; ++k5) {
                if (joinDepth == 0) {
                    final Map<String, ModelTable> mcTables = new HashMap<String, ModelTable>();
                    final ModelTable tb2 = mTables.get(joinDepth);
                    mcTables.put(mTables.get(joinDepth).code + "#" + mTables.get(joinDepth).instance, tb2);
                    groupTables.add(mcTables);
                    mTables.remove(tb2);
                    connectTables(allTables, mcTables, mTables, tb2);
                }
                else if (mTables.size() > 0) {
                    final Map<String, ModelTable> mcTables = new HashMap<String, ModelTable>();
                    final ModelTable tb3 = mTables.get(0);
                    mcTables.put(mTables.get(0).code + "#" + mTables.get(0).instance, tb3);
                    groupTables.add(mcTables);
                    mTables.remove(tb3);
                    connectTables(allTables, mcTables, mTables, tb3);
                }
            }
            // bridge the separate groups with the shortest join paths found between them
            if (groupTables.size() > 0) {
                for (int m = 0; m < groupTables.size(); ++m) {
                    final Map<String, ModelTable> group = groupTables.get(m);
                    final Iterator<String> iter2 = group.keySet().iterator();
                    final List<ModelTable> startTables = new ArrayList<ModelTable>();
                    while (iter2.hasNext()) {
                        startTables.add(group.get(iter2.next()));
                    }
                    List<JoinCondition> shortestPath = null;
                    for (int n = 0; n < groupTables.size(); ++n) {
                        if (m != n) {
                            final Map<String, ModelTable> group2 = groupTables.get(n);
                            final Iterator<String> iter3 = group2.keySet().iterator();
                            final List<ModelTable> endTables = new ArrayList<ModelTable>();
                            while (iter3.hasNext()) {
                                endTables.add(group2.get(iter3.next()));
                            }
                            for (int n2 = 0; n2 < endTables.size(); ++n2) {
                                final List<JoinCondition> endPath = findJoinPath(endTables.get(n2), startTables, cTypes);
                                if (endPath != null && endPath.size() > 0) {
                                    // Joins that link two used tables are dropped from a candidate
                                    // path before lengths are compared, and the shorter path wins.
                                    // An end table with no path stops the search into that group.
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
                                    joins.add(shortestPath.get(ksub));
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
            // Tables taking part in the FROM text, in model order.
            final List<ModelTable> totalTables = new ArrayList<ModelTable>();
            for (int m = 0; m < tables.size(); ++m) {
                final ModelTable tb4 = tables.get(m);
                if (allTables.containsKey(tb4.code + "#" + tb4.instance)) {
                    totalTables.add(tb4);
                }
            }
            // Each such table publishes TABLE_ALIAS_<aliasKey> with its alias as an SQL-format
            // constant, and also TABLE_ALIAS_<aliasKey>#<instance> for instances above 0.
            for (int m = 0; m < totalTables.size(); ++m) {
                QueryBuilder.log.info("QE : (Attaching table for join) : " + totalTables.get(m).tableName);
                final ConstantParam cc = new ConstantParam(2, "TABLE_ALIAS_" + totalTables.get(m).aliasKey);
                cc.setValue(totalTables.get(m).alias);
                cc.setFormat("sql");
                constants.put(cc.getName(), cc);
                if (totalTables.get(m).instance > 0) {
                    final ConstantParam cc2 = new ConstantParam(2, "TABLE_ALIAS_" + totalTables.get(m).aliasKey + "#" + totalTables.get(m).instance);
                    cc2.setValue(totalTables.get(m).alias);
                    cc2.setFormat("sql");
                    constants.put(cc2.getName(), cc2);
                }
            }
            // Emits tables one at a time. The first (joinDepth 0) takes its joins to tables in
            // allTables but keeps only those aimed at the first candidate's target; later tables
            // keep only joins to tables already emitted. Dropped joins go to skippables, which
            // buildJoinClause adds as extra AND conditions. After each emission the scan restarts
            // at the first remaining table, passing over tables without usable joins. Running past
            // the end logs an error and stops.
            final Map<String, ModelTable> doneTables = new HashMap<String, ModelTable>();
            joinDepth = 0;
            int jsTablePos = 0;
            final List<JoinCandidate> skippables = new ArrayList<JoinCandidate>();
            for (int m = 0; totalTables.size() > 0 && m < 100; ++m) {
                if (totalTables.size() > jsTablePos) {
                    final ModelTable t3 = totalTables.get(jsTablePos);
                    if (!doneTables.containsKey(t3.code + "#" + t3.instance)) {
                        final List<JoinCandidate> hTables = new ArrayList<JoinCandidate>();
                        ModelTable lastTarget = null;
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
                                query.sqlText = query.sqlText + " " + buildJoinClause(joinDepth, t3, hTables, skippables, doneTables, quotes);
                                ++joinDepth;
                            }
                        }
                    }
                    else {
                        // A table already emitted as a join target is dropped without adding text.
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
            final ModelTable ta2 = cTypes.get(0);
            if (ta2.sourceType == 72) {
                query.sqlText = query.sqlText + " \t(" + ta2.subQuery + ")" + aliasKeyword + ta2.alias;
            }
            else {
                query.sqlText = query.sqlText + " \t" + ta2.tableName + " " + ta2.alias;
            }
            final ConstantParam cc3 = new ConstantParam(2, "TABLE_ALIAS_" + ta2.aliasKey);
            cc3.setValue(ta2.alias);
            cc3.setFormat("sql");
            constants.put(cc3.getName(), cc3);
            if (ta2.instance > 0) {
                final ConstantParam cc2 = new ConstantParam(2, "TABLE_ALIAS_" + ta2.aliasKey + "#" + ta2.instance);
                cc2.setValue(ta2.alias);
                cc2.setFormat("sql");
                constants.put(cc2.getName(), cc2);
            }
        }
        // Conditions of tables flagged hasConditions are ORed, e.g. (A) OR (B), and ANDed after
        // the existing where clause, followed by the UDG condition.
        String whereStr = "";
        for (int k = 0; k < cTypes.size(); ++k) {
            final ModelTable ts = cTypes.get(k);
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
            if (query.whereClause != null && !"".equals(query.whereClause)) {
                query.whereClause += " AND ";
                query.whereClause += whereStr;
            }
            else {
                query.whereClause += whereStr;
            }
        }
        if (udgCondition != null && !"".equals(udgCondition)) {
            if (query.whereClause != null && !"".equals(query.whereClause)) {
                query.whereClause += " AND ";
                query.whereClause += udgCondition;
            }
            else {
                query.whereClause += udgCondition;
            }
        }
        if (!query.whereClause.equals("")) {
            query.whereClause = normalizeClause(query.whereClause);
            query.sqlText = query.sqlText + " \nWHERE \n\t" + query.whereClause;
        }
        // A having clause forces GROUP BY.
        if (!query.havingClause.equals("")) {
            query.grouped = true;
        }
        appendClauses(query);
    }
    /**
     * GROUP BY is written only for grouped queries with group items. ORDER BY is wrapped in
     * <__ORDER__> markers and left out for dbType 54 or an unordered query.
     */
    private void appendClauses(PivotQuery query) {
        if (query.grouped && query.groupByClause.length() > 0) {
            query.sqlText = query.sqlText + " \nGROUP BY \n\t" + query.groupByClause;
        }
        if (!query.havingClause.equals("")) {
            query.havingClause = normalizeClause(query.havingClause);
            query.sqlText = query.sqlText + " \nHAVING \n\t" + query.havingClause;
        }
        if (query.sortClause != null && !"".equals(query.sortClause) && query.ordered && dbType != 54) {
            query.sqlText = query.sqlText + " \n<__ORDER__>\nORDER BY \n\t" + query.sortClause + "\n</__ORDER__>";
        }
    }
    private String normalizeClause(final String clause) {
        return clause;
    }
    /**
     * Builds "(c1 AND c2 ...)" from the table's conditions. The column is the path's last segment,
     * qualified by the alias of the table found as tableId#position in columnTableMap, or else by
     * toQualifiedName. Numeric columns (typeCode 2) take values unquoted; others are single-quoted
     * unless already quoted. BETWEEN splits at commas, e.g. "1,5" gives (n3.qty BETWEEN 1 AND 5);
     * IN wraps the list, e.g. (n3.code IN ('a','b')); other operators go in as given, e.g.
     * (n3.x='v').
     */
    private String buildWhereCondition(final ModelTable ts) {
        final List<QueryItem.Condition> cons = ts.conditions;
        String condition = "";
        for (int j = 0; j < cons.size(); ++j) {
            final String cname = cons.get(j).column;
            final String cname2 = cname.substring(cname.lastIndexOf("/") + 1);
            String tableId = cons.get(j).tableId;
            final int pos = cons.get(j).position;
            tableId = tableId + "#" + pos;
            boolean isNumber = false;
            ModelTable targetTable = null;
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
    /**
     * Moves each remaining table into group when one of its joins links two group members or
     * touches t1, then recurses from the moved table. The scan runs from the end, and the size
     * check keeps indexes valid after nested calls have removed tables.
     */
    private void connectTables(final Map<String, ModelTable> allTables, final Map<String, ModelTable> group, final List<ModelTable> mTables, final ModelTable t1) {
        if (mTables.size() == 0) {
            return;
        }
        for (int i = mTables.size() - 1; i >= 0; --i) {
            if (mTables.size() > i) {
                final ModelTable t2 = mTables.get(i);
                for (int j = 0; j < t2.joins.size(); ++j) {
                    if (group.containsKey(t2.joins.get(j).left.code + "#" + t2.joins.get(j).left.instance) && group.containsKey(t2.joins.get(j).right.code + "#" + t2.joins.get(j).right.instance)) {
                        group.put(t2.code + "#" + t2.instance, t2);
                        mTables.remove(i);
                        connectTables(allTables, group, mTables, t2);
                        break;
                    }
                    if (t2.joins.get(j).left.getKey().equals(t1.getKey()) || t2.joins.get(j).right.getKey().equals(t1.getKey())) {
                        group.put(t2.code + "#" + t2.instance, t2);
                        mTables.remove(i);
                        connectTables(allTables, group, mTables, t2);
                        break;
                    }
                }
            }
        }
    }
    /**
     * Searches from startColumn to every other table in allTables, resetting the endpoints of
     * joinEdges first. Each path loses the joins that link two tables of allTables, and the
     * shortest remaining path is kept. A path emptied this way ends the search at once and is
     * returned, so an empty list also results when nothing connects.
     */
    private List<JoinCondition> findJoinPath(final ModelTable startColumn, final List<ModelTable> userTables, final List<ModelTable> allTables) {
        List<JoinCondition> fastestList = new ArrayList<JoinCondition>();
        for (int m = 0; m < allTables.size(); ++m) {
            if (!allTables.get(m).getKey().equals(startColumn.getKey())) {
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
    /**
     * Dijkstra's search from startColumn, stopping once finishColumn is polled; previous links
     * record the route for tracePath. With the base weight of 10, a direct join into a listed
     * target costs 20, and a route through one unlisted table costs 30. Distances must be reset to
     * infinity beforehand, as searchJoinPaths does, and queued entries are removed and re-added
     * when their distance changes.
     */
    public static void relaxDistances(final ModelTable startColumn, final ModelTable finishColumn, final Set<String> allTables) {
        startColumn.previous = null;
        startColumn.distance = 0.0;
        final PriorityQueue<ModelTable> pQueue = new PriorityQueue<ModelTable>();
        pQueue.add(startColumn);
        while (!pQueue.isEmpty()) {
            final ModelTable leftColumn = pQueue.poll();
            // the search ends when the target is taken off the queue, its distance then final
            if (leftColumn.getKey().equals(finishColumn.getKey())) {
                break;
            }
            for (int m = 0; m < leftColumn.edges.size(); ++m) {
                final ModelTable.Edge edge = leftColumn.edges.get(m);
                final ModelTable rightColumn = edge.target;
                // edges leading into tables of the given set cost 10 more (the edge is not changed)
                final double weight = edge.weight + (allTables.contains(rightColumn.getKey()) ? 10.0 : 0.0);
                final double distanceThrough = leftColumn.distance + weight;
                if (distanceThrough < rightColumn.distance) {
                    pQueue.remove(rightColumn);
                    rightColumn.distance = distanceThrough;
                    rightColumn.previous = leftColumn;
                    pQueue.add(rightColumn);
                }
            }
        }
    }
    /**
     * Walks previous links from finishColumn back to startColumn and returns the route
     * start-first. Repeated tables are listed once, and the walk is bounded by tables.size(), so a
     * broken chain ends early. An unreachable finish yields only the finish table.
     */
    private List<ModelTable> tracePath(final ModelTable finishColumn, final ModelTable startColumn) {
        final List<ModelTable> parCols = new ArrayList<ModelTable>();
        final Set<String> addedCols = new HashSet<String>();
        int count = 0;
        final int iterator = tables.size();
        ModelTable nextLabel = null;
        nextLabel = finishColumn;
        final String targetKey = startColumn.getKey();
        while (nextLabel != null) {
            if (targetKey.equals(nextLabel.getKey())) {
                parCols.add(nextLabel);
                break;
            }
            if (!addedCols.contains(nextLabel.getKey())) {
                parCols.add(nextLabel);
                addedCols.add(nextLabel.getKey());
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

	// Finds the chain of joins leading from source to target over the model's tables.
	private List<List<JoinCondition>> searchJoinPaths(ModelTable source, ModelTable target, List<ModelTable> main, List<ModelTable> alltables) {

		log.info(" ***** searching path : " + source.name + " : " + target.name);

		// Every model table's graph is rebuilt: its distance is set to infinity, it is reset, and
		// it gets one edge of weight 10 per join, toward the other end. Joins missing an end are
		// removed from the table's join list for good.
		for (int mi = 0; mi < tables.size(); mi++) {
			ModelTable any = tables.get(mi);
			any.distance = Double.POSITIVE_INFINITY;
			any.reset();

			String anyKey = any.getKey();

			for (int z = any.joins.size() - 1; z >= 0; z--) {
				if ((any.joins.get(z).right == null) || (any.joins.get(z).left == null)) {
					any.joins.remove(any.joins.get(z));
					continue;
				}
				ModelTable neighbour = null;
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

		// Keys of the used tables receive the extra edge cost in relaxDistances.
		Set<String> tableKeys = new HashSet<String>();
		for (int mi = 0; mi < alltables.size(); mi++) {
			ModelTable any = alltables.get(mi);
			String anyKey = any.getKey();
			tableKeys.add(anyKey);
		}

		relaxDistances(source, target, tableKeys);

		List<ModelTable> modelPath = tracePath(target, source);

		for (int step = 0; step < modelPath.size(); step++) {
			log.info("QE : (ModelPath) : " + (modelPath.get(step)).name + "#"
					+ (modelPath.get(step)).instance);
		}

		List<List<JoinCondition>> paths = new ArrayList<List<JoinCondition>>();
		List<JoinCondition> path = new ArrayList<JoinCondition>();

		// Each step of the route is mapped back to a join of the first table: a join stored in
		// from-to order is taken and ends the scan, while a reversed one is taken and the scan
		// goes on.
		for (int mon = 0; mon < modelPath.size() - 1; mon++) {
			ModelTable from = modelPath.get(mon);
			ModelTable to = modelPath.get(mon + 1);
			String fromKey = from.getKey();
			String toKey = to.getKey();

			for (int z = 0; z < from.joins.size(); z++) {
				JoinCondition join = from.joins.get(z);
				String leftKey = join.left.getKey();
				String rightKey = join.right.getKey();
				if (leftKey.equals(fromKey) && rightKey.equals(toKey)) {
					path.add(join);
					break;
				}
				if (rightKey.equals(fromKey) && leftKey.equals(toKey)) {
					path.add(join);
				}
			}

		}

		// Exactly one path is returned; it is empty when start and finish coincide or are not
		// connected.
		paths.add(path);
		return paths;
	}

	// True when the join links two different cells of the list.
	private boolean bridgesListedTables(JoinCondition join, List<ModelTable> cells) {
		boolean found = false;

		// Tables are compared by code, so two instances of one table at different list positions
		// count as two cells: a self-join of orders#0 and orders#1, with both listed, is reported
		// as bridging.
		for (int c = 0; c < cells.size(); c++) {
			if (join.left.code.equals(cells.get(c).code)) {
				for (int c2 = 0; c2 < cells.size(); c2++) {
					if (c == c2) {
						continue;
					}
					if (join.right.code.equals(cells.get(c2).code)) {
						found = true;
						break;
					}
				}
			} else if (join.right.code.equals(cells.get(c).code)) {
				for (int c2 = 0; c2 < cells.size(); c2++) {
					if (c == c2) {
						continue;
					}
					if (join.left.code.equals(cells.get(c2).code)) {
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

	/**
	 * Case-insensitive; null or unknown text means an inner join, and e.g. "left outer" gives
	 * JOIN_LEFT.
	 */
	private int joinTypeCode(String type) {
		int code = JOIN_INNER;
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
		// Full and natural joins ignore side, and inner or unknown codes give INNER JOIN.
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
	private String buildJoinClause(int mm2, ModelTable t2, List<JoinCandidate> path, List<JoinCandidate> paths, Map<String, ModelTable> tables, String[] qt) {
		ModelTable t3;
		int J = JOIN_INNER;
		String dateJoin = "";
		// At depth 0 the table is written as the FROM item, and the first candidate join adds the
		// JOIN of its target. At later depths the table itself is joined, with the keyword taken
		// from the first candidate and jt set to 1 when this table is the join's left side.
		if (mm2 == 0) {
			if (t2.sourceType == 72) {
				dateJoin += "\t(" + t2.subQuery + ")" + aliasKeyword + t2.alias + "\n";
			} else {
				dateJoin += "\t" + t2.tableName + " " + t2.alias + "\n";
			}
		} else {
			JoinCondition jR = (path.get(0)).join;
			int jt = 0;
			if (jR.left.getKey().equals(t2.getKey())) {
				jt = 1;
			}

			J = joinTypeCode(jR.joinType);
			dateJoin += "\t ";
			dateJoin += joinKeyword(J, jt);
			dateJoin += " ";

			if (t2.sourceType == 72) {
				dateJoin += "(" + t2.subQuery + ")" + aliasKeyword + t2.alias;
			} else {
				dateJoin += t2.tableName + " " + t2.alias;
			}
			if (J != JOIN_NATURAL) {
				dateJoin += " on ";
			}
		}

		t3 = null;

		// Each candidate adds one equality, ANDed after the first. Candidates are removed from the
		// skipped list so they are not added twice.
		for (int mm = 0; mm < path.size(); mm++) {
			JoinCondition jR = path.get(mm).join;

			if (mm2 > 0) {
				if ((paths != null) && (paths.size() > 0)) {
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
				t3 = jR.right;
				columnA = jR.leftColumn;
				swfA = jR.leftFormat;

				columnB = jR.rightColumn;
				swfB = jR.rightFormat;
			} else {
				t3 = jR.left;
				columnA = jR.rightColumn;
				swfA = jR.rightFormat;

				columnB = jR.leftColumn;
				swfB = jR.leftFormat;

				dbid = 1;
			}

			// Columns containing a space are quoted unless already wrapped in this database's
			// quote characters.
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

			// A column format wraps the qualified column where {FIELD} stands, e.g. UPPER({FIELD})
			// gives UPPER(n3.code).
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

			if ((mm2 == 0) && (mm == 0)) {
				J = joinTypeCode(jR.joinType);

				dateJoin += "\t";
				dateJoin += joinKeyword(J, dbid) + " ";

				if (t3.sourceType == 72) {
					dateJoin += "(" + t3.subQuery + ")" + aliasKeyword + t3.alias;
				} else {
					dateJoin += t3.tableName + " " + t3.alias;
				}

				if (J != JOIN_NATURAL) {
					dateJoin += " on ";
				}
			}

			if ((mm > 0) && (J != JOIN_NATURAL)) {
				dateJoin += " AND ";
			}
			if (J != JOIN_NATURAL) {
				dateJoin += str0 + "=" + str1 + "\n";
			}
		}

		// Skipped joins that link this table to an already emitted table are appended as further
		// AND equalities and removed.
		if ((mm2 > 0) && (paths != null) && (paths.size() > 0) && (J != JOIN_NATURAL)) {
			for (int a = paths.size() - 1; a >= 0; a--) {
				JoinCondition jR = paths.get(a).join;

				String str0 = jR.right.code + "#" + jR.right.instance;
				String str1 = jR.left.code + "#" + jR.left.instance;

				if ((jR.left.equals(t2) && tables.containsKey(str0))
						|| (jR.right.equals(t2) && tables
								.containsKey(str1))) {

					dateJoin += (" AND " + jR.left.alias + "." + jR.leftColumn + "=" + jR.right.alias + "." + jR.rightColumn);
					paths.remove(a);
				}
			}
		}


		// A table's own conditions join the ON text when the parent of its path equals its own
		// model path (/root/folder/name) or the other table's.
		if (((t2.path != null) && (t2.path.indexOf("/") > -1)) && (t2.conditions != null) && (J != JOIN_NATURAL)) {
			String parentPath = t2.path.substring(0, (t2.path.lastIndexOf("/")));
			if (modelPathKey(t2).equals(parentPath) || ((t3 != null) && modelPathKey(t3).equals(parentPath))) {
				dateJoin += (" AND " + buildWhereCondition(t2));
			}
		}
		if (((t3 != null) && (t3.path != null)) && (t3.path.indexOf("/") > -1) && (t3.conditions != null) && (J != JOIN_NATURAL)) {
			String parentPath = t3.path.substring(0, (t3.path.lastIndexOf("/")));
			if (modelPathKey(t3).equals(parentPath) || modelPathKey(t2).equals(parentPath)) {
				dateJoin += (" AND " + buildWhereCondition(t3));
			}
		}
		return dateJoin;
	}

	private String modelPathKey(ModelTable t) {
		return "/" + t.pathRoot + "/" + t.pathFolder + "/" + t.pathName;
	}

	// Returns the first join that both cells hold, or null.
	private JoinCondition findSharedJoin(ModelTable first, ModelTable second) {
		JoinCondition jR = null;

		// Joins are compared by getKey, and the first table's join order decides which one is
		// returned.
		for (int m = 0; m < first.joins.size(); m++) {
			for (int j = 0; j < second.joins.size(); j++) {
				if (first.joins.get(m).getKey().equals((second.joins.get(j)).getKey())) {
					return first.joins.get(m);
				}
			}
		}
		return jR;
	}

	/**
	 * Parses an AuxFilter node. Each FilterData becomes a condition holding FilterCell or Filter
	 * groups of Row and Column conditions, and Filter children go through parseFilterNodes. Prompt
	 * and view-selector entries only add values to constants. Measure entries go to measureFilters
	 * and reportfilter children to groupConditions. Invalid items are skipped.
	 */
	private List<FilterCondition> readFilterNodes(Connection lC, UserContext userContext, Node baseNode) throws Exception {
		List<FilterCondition> list = new ArrayList<FilterCondition>();
		Map<String, FilterCondition> seenItems = new HashMap<String, FilterCondition>();

		if ((baseNode == null) || !baseNode.hasChildNodes()) {
			return list;
		}
		List<Node> nodes = XmlDocument.getChildElements(baseNode);

		for (int c0 = 0; c0 < nodes.size(); c0++) {
			Node baseNode0 = nodes.get(c0);
			String name = XmlDocument.getNodeName(baseNode0);

			if (name.equals("FilterData")) {
				List<Node> nodesL1 = XmlDocument.getChildElements(baseNode0);

				if (nodesL1.size() > 0) {
					FilterCondition fC0 = new FilterCondition();
					fC0.name = XmlDocument.getNodeName(baseNode0);
					list.add(fC0);

					for (int c1 = 0; c1 < nodesL1.size(); c1++) {
						Node baseNodeL1 = nodesL1.get(c1);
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
								Node baseNodeL2 = nodesL2.get(c2);
								String nameL2 = XmlDocument.getNodeName(baseNodeL2);

								if (nameL2.equals("Row") || nameL2.equals("Column")) {
									Properties pL2 = XmlDocument.attributesToProperties(baseNodeL2);
									String type = pL2.getProperty("type");

									if ((type != null) && (type.equals("prompt")
											|| type.equals("viewselector") || "T".equals(pL2.getProperty("useprompt")))) {

										// A prompt fills constant name with the code and
										// name_value with the value; a view selector fills name
										// with the value and name_code with the code.
										boolean isVS = type.equals("viewselector");

										String key = pL2.getProperty("name");
										String key2st;
										if (isVS) {
											key2st = key + "_code";
										} else {
											key2st = key + "_value";
										}

										ConstantParam param = constants.get(key);
										ConstantParam param2st = constants.get(key2st);

										String pC = XmlDocument.getChildText(baseNodeL2, "code");
										String pV = XmlDocument.getChildText(baseNodeL2, "value");

										if (param == null) {
											param = new ConstantParam(2, key);
											constants.put(param.getName(), param);
										}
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
										QueryItem item = new QueryItem(lC, owner, userContext,
												pL2, "filter", mode, dateFormat, 0, true);

										if (!item.validate(lC, userContext, owner, cubeUid)) {
											continue;
										}
										String operator = pL2.getProperty("operator");
										operator = (operator == null) ? "" : operator;

										// Within a Filter, a repeated item and operator add a
										// value to the earlier condition, and once two values
										// exist, = becomes IN and <> becomes NOT IN. A FilterCell
										// key includes the position c1_c2, so its entries never
										// merge.
										String fItemKey = item.key + operator + appendix;
										if (seenItems.containsKey(fItemKey)) {
											FilterCondition fC2 = seenItems.get(fItemKey);
											String pC = XmlDocument.getChildText(baseNodeL2, "code");
											String pV = XmlDocument.getChildText(baseNodeL2, "value");
											String pinfo = XmlDocument.getChildText(baseNodeL2, "valueformat");

											// A value the item evaluates as SQL is flagged raw, so
											// buildFilterClauses does not quote it.
											Properties pP = item.evaluateExpression(pC, dbType);
											String vL2 = pP.getProperty("value");


											if ((pP.getProperty("issql").equals("T"))) {
												fC2.addValue(vL2, pV, pinfo).isSql = true;
											} else {
												fC2.addValue(vL2, pV, pinfo);
											}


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

											String pC = XmlDocument.getChildText(baseNodeL2, "code");
											String pV = XmlDocument.getChildText(baseNodeL2, "value");
											String pinfo = XmlDocument.getChildText(baseNodeL2, "valueformat");
											Properties pP = item.evaluateExpression(pC, dbType);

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
									Properties pL2 = XmlDocument.attributesToProperties(baseNodeL2);
									QueryItem item = new QueryItem(lC, owner, userContext,
											pL2, "filter", mode, dateFormat, 0, true);
									if ((item != null) && (item.column != null)) {
										measureFilters.add(item);
									}
								}
							}

						} else if (nameL1.equals("reportfilter")) {
							List<FilterCondition> rpt2 = parseFilterNodes(lC, userContext, baseNodeL1);
							groupConditions.add(rpt2);
						}
					}
				}
			} else if (name.equals("Filter")) {
				FilterCondition fC0 = new FilterCondition();
				fC0.name = name;
				list.add(fC0);
				fC0.addAll(parseFilterNodes(lC, userContext, baseNode0));
			}
		}
		return list;
	}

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
                // Each FilterData page is built on its own: cell groups join with OR after a
                // FilterCell and AND after a Filter, and finished pages are ANDed.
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
                                        QueryItem item = md.items.get(0);
                                        common = newRecord == 0 ? item.columnName : common;
                                        if (filterDepIds != null && filterDepIds.contains(item.id)) {
                                            common = null;
                                            break;
                                        }
                                        if (common.equals(item.columnName)) {
                                            arfTemp3 = item.itemType != 17 && item.itemType != 23 ? 0 : 1;
                                            newRecord++;
                                        } else {
                                            common = null;
                                            break;
                                        }
                                    }
                                }
                                // Merging needs every cell on one column and none in filterDepIds.
                                // arfTemp3 follows the last cell, 1 for itemType 17 or 23, and
                                // sends the merged text to the time clause.
                                if (common != null) {
                                    int valueCount = 0;
                                    String arfStr = null;
                                    String arf = null;
                                    // action ends as the last cell's operator, and merging into
                                    // one list needs every operator to be empty, IN or NOT IN.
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
                                    // The merged form lists all values of all cells, e.g. cells
                                    // 'East' and 'West' on n3.region give n3.region IN ('East',
                                    // 'West'). Numeric types and SQL values stay unquoted; others
                                    // are escaped and quoted.
                                    if (canConcat) {
                                        for (int l = 0; l < filterCondition.children.size(); l++) {
                                            FilterCondition md = filterCondition.children.get(l);
                                            if (md.getName().equals("Row") || md.getName().equals("Column")) {
                                                QueryItem item = md.items.get(0);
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
                                                        boolean notM = md.values.get(m).isSql;
                                                        if (item.itemType == 70) {
                                                            Properties arfProperty = item.evaluateExpression(cell, dbType);
                                                            cell = arfProperty.getProperty("value");
                                                            if (arfProperty.getProperty("issql").equals("T")) {
                                                                used = 2;
                                                            }
                                                        } else if (notM) {
                                                            used = 2;
                                                        } else {
                                                            cell = NumberParser.escape(dbType, cell);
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
                                        // Mixed operators on one column: each cell's first value
                                        // forms col op value, with = as default, all ANDed inside
                                        // one pair of parentheses.
                                        arfStr = "(";
                                        arf = "(";
                                        for (int l = 0; l < filterCondition.children.size(); l++) {
                                            FilterCondition md = filterCondition.children.get(l);
                                            if (md.getName().equals("Row") || md.getName().equals("Column")) {
                                                QueryItem item = md.items.get(0);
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
                                                boolean notM = md.values.get(0).isSql;
                                                String symbolName = md.values.get(0).getValue();
                                                if (item.itemType == 70) {
                                                    Properties expressionProperty = item.evaluateExpression(symbolName, dbType);
                                                    symbolName = expressionProperty.getProperty("value");
                                                    if (expressionProperty.getProperty("issql").equals("T")) {
                                                        used = 2;
                                                    }
                                                } else if (notM) {
                                                    used = 2;
                                                } else {
                                                    symbolName = NumberParser.escape(dbType, symbolName);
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
                                        // A single cell: itemType 71 gives an IN list of its
                                        // composite parts, itemType 22 with subType 5 a range, and
                                        // anything else col op value.
                                        FilterCondition md = filterCondition.children.get(0);
                                        if (md.getName().equals("Row") || md.getName().equals("Column")) {
                                            QueryItem item = md.items.get(0);
                                            Properties arfProperty = buildColumnProperties(conn, context, item);
                                            String columnName = arfProperty.getProperty("columnfieldid");
                                            String displayName = arfProperty.getProperty("columnfieldname");
                                            String symbol = md.operator;
                                            if (item.itemType == 71) {
                                                String cell = md.values.get(0).getValue();
                                                boolean notM = md.values.get(0).isSql;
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
                                                                    String escaped = NumberParser.escape(dbType, part);
                                                                    inStr = inStr + "'" + escaped + "'";
                                                                    break;
                                                                }
                                                        }
                                                        partCount++;
                                                    }
                                                    arfStr = inStr + ")";
                                                    arf = inLabel + ")";
                                                }
                                            } else if (item.itemType == 22 && item.subType == 5) {
                                                // Range given as "from,to", ",to" or "from"
                                                String[] bounds = md.values.get(0).getValue().split(",");
                                                // For example, "10,20" gives BETWEEN 10 AND 20 on a
                                                // number and ",20" gives <= 20, while "10," splits
                                                // into one part and gives > 10.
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
                                                                arfStr = arfStr + NumberParser.escape(dbType, bounds[0]) + " AND "
                                                                        + NumberParser.escape(dbType, bounds[1]);
                                                                break;
                                                            }
                                                            if (rangeKind == 1) {
                                                                arfStr = arfStr + NumberParser.escape(dbType, bounds[1]);
                                                                break;
                                                            }
                                                            if (rangeKind == 3) {
                                                                arfStr = arfStr + NumberParser.escape(dbType, bounds[0]);
                                                            }
                                                            break;
                                                        default:
                                                            if (rangeKind == 2) {
                                                                arfStr = arfStr + "'" + NumberParser.escape(dbType, bounds[0]) + "' AND '"
                                                                        + NumberParser.escape(dbType, bounds[1]) + "'";
                                                                break;
                                                            }
                                                            if (rangeKind == 1) {
                                                                arfStr = arfStr + "'" + NumberParser.escape(dbType, bounds[1]) + "'";
                                                                break;
                                                            }
                                                            if (rangeKind == 3) {
                                                                arfStr = arfStr + "'" + NumberParser.escape(dbType, bounds[0]) + "'";
                                                            }
                                                            break;
                                                    }
                                                }
                                                valueCount++;
                                            } else {
                                                if (symbol == null) {
                                                    symbol = "=";
                                                }
                                                // BETWEEN needs two values or nothing is built; IN
                                                // and NOT IN here use only the first value, e.g. col
                                                // IN ('A').
                                                if (!symbol.equals("BETWEEN") || md.values.size() >= 2) {
                                                    if (columnName != null && !columnName.equals("")) {
                                                        arfStr = columnName + " " + symbol + " ";
                                                        arf = "(" + displayName + " " + symbol + " ";
                                                    }
                                                    if (arfStr != null) {
                                                        int bound = symbol.equals("BETWEEN") ? 2 : 1;
                                                        for (int m = 0; m < bound; m++) {
                                                            int used = typeCode(item.dataType.toUpperCase());
                                                            boolean notM = md.values.get(m).isSql;
                                                            String cell = md.values.get(m).getValue();
                                                            if (item.itemType == 70 && !notM) {
                                                                Properties expressionProperty = item.evaluateExpression(cell, dbType);
                                                                cell = expressionProperty.getProperty("value");
                                                                if (expressionProperty.getProperty("issql").equals("T")) {
                                                                    used = 2;
                                                                }
                                                            } else if (!notM) {
                                                                cell = NumberParser.escape(dbType, cell);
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
                                // Fallback when the cells were not merged: each Row or Column cell
                                // whose item is not in filterDepIds becomes col op value, ANDed
                                // within the cell. A null value gives IS NULL, itemType 71 an IN
                                // list, and orValues extend it, e.g. (n3.x = 'a' OR n3.x = 'b').
                                if (handled == 0) {
                                    for (int k = 0; k < filterCondition.children.size(); k++) {
                                        FilterCondition md = filterCondition.children.get(k);
                                        if (md.getName().equals("Row") || md.getName().equals("Column")) {
                                            String arfStr = null;
                                            Object obj = null;
                                            QueryItem item = md.items.get(0);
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
                                                    if (item.itemType == 70) {
                                                        Properties expressionProperty = item.evaluateExpression(cell, dbType);
                                                        cell = expressionProperty.getProperty("value");
                                                        if (expressionProperty.getProperty("issql").equals("T")) {
                                                            used = 2;
                                                        }
                                                    } else if (item.itemType == 71) {
                                                        action = "IN";
                                                        used = 2;
                                                        List<?> parts = item.getCompositeValues(cell);
                                                        if (parts != null) {
                                                            for (int m = 0; m < parts.size(); m++) {
                                                                cell = m == 0
                                                                        ? "'" + NumberParser.escape(dbType, (String) parts.get(m))
                                                                        + "'"
                                                                        : cell + ",'"
                                                                        + NumberParser.escape(dbType, (String) parts.get(m)) + "'";
                                                            }
                                                            cell = "(" + cell + ")";
                                                        }
                                                    } else {
                                                        cell = NumberParser.escape(dbType, cell);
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
                                                            if (item.itemType == 70) {
                                                                Properties expressionProperty = item.evaluateExpression(middle, dbType);
                                                                orValue = expressionProperty.getProperty("value");
                                                                if (expressionProperty.getProperty("issql").equals("T")) {
                                                                    used = 2;
                                                                }
                                                            } else {
                                                                orValue = NumberParser.escape(dbType, middle);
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
                                // The connector of the current group joins it to the previous
                                // ones, e.g. two FilterCells give (c1 OR c2).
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
                        // A finished page is closed and ANDed onto the result, separated by blank
                        // lines.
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
                    // A Filter page uses its first nested list through buildSqlWhere.
                    String arf = buildSqlWhere(conn, context, page.filters.get(0));
                    if (arf != null && !"".equals(arf)) {
                        if (clauses[0] == null) {
                            clauses[0] = "(" + arf;
                        } else {
                            clauses[0] = clauses[0] + " AND " + arf;
                        }
                    }
                }
            }
        }
        // Each non-empty result gets its closing parenthesis, balancing the one opened by the
        // first page; empty parts stay null.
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
                    String expression = buildSingleCondition(conn, context, node.getChildNodes().item(i));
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

  /**
   * Builds "<expression> <operator> <values>" for one Condition node. The last item under Field
   * gives the expression, and itemType 17 counts as NUMBER when quoting; opisnot="T" negates the
   * operator. BETWEEN uses two values, IN and NOT IN use all values in parentheses, and other
   * operators use the first. Without Field items the result is empty.
   */
  private String buildSingleCondition(Connection conn, UserContext userContext, Node node)
  throws Exception
  {
    String expression = "";
    String operator = QueryBuilder.toSqlOperator(
        XmlDocument.getAttribute(node, "operator"),
        "T".equals(XmlDocument.getAttribute(node, "opisnot")));

    String itemtype = "";

    boolean isSqlValue = false;
    // issqlvalue="T" reaches quoteValue as isNumeric, which leaves the value as written.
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
          Properties eltProperties = XmlDocument.attributesToProperties(node_items.getChildNodes().item(i));
          QueryItem filterItem = null;

          filterItem = new QueryItem(conn, owner, userContext, eltProperties, "filter", mode, dateFormat, 0, true);

          expression = buildItemExpression(conn, userContext, filterItem, true);
          itemtype = filterItem.itemType == 17 ? "NUMBER" : filterItem.dataType;
        }
      }

      // Operator
      expression += " " + operator + " ";

      List<Node> valueNodes = XmlDocument.getChildElements(node, "value");

      for( int index = 0; index < valueNodes.size(); index++ )
      {
        String value = XmlDocument.getNodeText(valueNodes.get(index));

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
      }
      if( valueNodes.size() > 0 && (operator.equals("IN") || operator.equals("NOT IN")) )
        expression += ") ";
    }

    return expression;
  }

  /**
   * Writes a JSON filter for one node into query. Condition children are ANDed under $and,
   * FilterGroup children recurse and are ORed under $or, and a single entry of either kind is
   * merged into query directly. Returns the group objects.
   */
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
          // Operators map through toMongoOperator. EQUAL or empty gives {key: value}, BETWEEN
          // {key: {$gte: a, $lte: b}}, LIKE a case-insensitive regex ".*v.*", IN and NOTIN an
          // array under $in or $nin, and others {key: {op: value}}.
          String operator = XmlDocument.getAttribute(node.getChildNodes().item(i), "operator");
          String originOperator = operator;
          boolean isSqlValue = false;

          if( XmlDocument.getAttribute(node.getChildNodes().item(i), "issqlvalue").equals("T") )
              isSqlValue = true;

          operator = toMongoOperator(operator);

          Node node_items = XmlDocument.selectNode(node.getChildNodes().item(i), "Condition/items");
          if( node_items != null && node_items.hasChildNodes() )
          {
            Properties eltProperties;
            QueryItem filterItem = null;
            for(int j=0;j<node_items.getChildNodes().getLength();j++)
            {
              if( node_items.getChildNodes().item(j).getNodeName().equals("item") )
              {
                eltProperties = XmlDocument.attributesToProperties(node_items.getChildNodes().item(j));

                filterItem = new QueryItem(conn, owner, userContext, eltProperties, "filter", mode, dateFormat, 0, true);
                itemtype = filterItem.dataType;

                // A measure without a data type is treated as a number, so its values become
                // numbers when they parse.
                if( (itemtype == null || "".equals(itemtype)) && filterItem.kind.equals("Measure") )
                  itemtype = "number";

                // The key is the item's expression, which in NoSQL mode is its field name with
                // slashes turned into dots.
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
                        ((JSONObject) ivalue).put("$gte", readMongoValue(valueNode, itemtype, operator, isSqlValue));
                    } else if( index == 1 )
                        ((JSONObject) ivalue).put("$lte", readMongoValue(valueNode, itemtype, operator, isSqlValue));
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
            subQueryConditionValue.put(operator, ".*" + value + ".*");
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

  /**
   * Turns every child element into a FilterCondition, recursing into FilterGroup; only Condition
   * nodes get content, and buildSqlWhere ignores other names. A Condition keeps its operator
   * (negated by opisnot), its validated items, l_items as value items, the Values valuetype, and
   * each value quoted for the last item's type. Values are read only when an items node exists.
   */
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
        filterCondition.name = nodeList.get(i).getNodeName();

        filters.add(filterCondition);

        if (filterCondition.name.equals("FilterGroup")) {
          List<FilterCondition> subFilterGroup = parseFilterNodes(conn, userContext, eltNode);

          if (subFilterGroup != null) {
            filterCondition.addAll(subFilterGroup);
          }
        }
        else if( filterCondition.name.equals("Condition") ) {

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
            QueryItem filterItem;

            List<Node> itemNodes = XmlDocument.getChildElements(node_items, "item");

            for(int j=0;j<itemNodes.size();j++)
            {
              eltItemProps = XmlDocument.attributesToProperties(itemNodes.get(j));
              filterItem = new QueryItem(conn, owner, userContext, eltItemProps, "filter", mode, dateFormat, 0, true);
              boolean isValid = filterItem.validate(conn, userContext, owner, cubeUid);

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
                List<Node> lItemNodes = XmlDocument.getChildElements(nodel_items, "item");

                for(int j=0;j<lItemNodes.size();j++)
                {
                  eltItemProps = XmlDocument.attributesToProperties(lItemNodes.get(j));
                  filterItem = new QueryItem(conn, owner, userContext, eltItemProps, "filter", mode, dateFormat, 0, true);
                  boolean isValid = filterItem.validate(conn, userContext, owner, cubeUid);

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

  /**
   * Builds WHERE text: Condition entries are ANDed, FilterGroup lists ORed, and both combine as
   * "(conditions AND (groups))". A condition is "<expression> <operator> <values>": BETWEEN takes
   * two values or one raw SQL value, IN and NOT IN all values in parentheses, others the first.
   * With valuetype "field" the values are other items' expressions. A null or empty list gives "".
   */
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

        if( filterCondition.getName().equals("FilterGroup") ) {
          for(int j=0;j<filterCondition.filters.size();j++)
          {
            // Each nested list is built recursively and parenthesised when its text neither starts
            // with ( nor ends with ).
            subwhere = buildSqlWhere(conn, userContext, filterCondition.filters.get(j));
            if( subwhere != "" )
            {
              if( subwhere.charAt(0) != '(' && subwhere.charAt(subwhere.length() - 1) != ')' )
                subwhere = "(" + subwhere + ")";

              groupWhereList.add(subwhere);
            }
          }
        }
        else if( filterCondition.getName().equals("Condition") )
        {
          subwhere = "";
          String columnExpression = "";
          String operator = filterCondition.operator;

          // The first item gives the left side, with the table alias kept.
          if( filterCondition.items.size() > 0 )
          {
            // left part
            if( filterCondition.items.size() > 0 )
              columnExpression = buildItemExpression(conn, userContext, filterCondition.items.get(0), true);
            subwhere = columnExpression + " " + operator + " ";

            if ( "field".equals(filterCondition.valueType) ) {
              if( filterCondition.valueItems.size() > 0 ) {
                QueryItem filterItem;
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
                  itemsql = filterCondition.values.get(j).getValue();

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

        // With a = 1 and b = 2 this yields (n3.a = 1 AND n3.b = 2).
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

  /**
   * Takes parts 2 to 4 of a '/' path, e.g. "/m/sales/orders/qty" gives sales.orders.qty; the path
   * needs at least four segments after the leading slash.
   */
  private String toQualifiedName(String qualifiedName)
  {
    String qualified = "";
    String[] arr = qualifiedName.split("/");

    qualified = arr[2] + "." + arr[3] + "." + arr[4];

    return qualified;
  }

  /**
   * Returns the table registered under elementName#itemType and marks it as used by this query in
   * columnTypes. A key unknown to columnTableMap creates a new ModelTable, which is added to
   * tables and aliased "n" plus nextIndex(), e.g. n21. Callers pass levels, lengths or data types
   * as the number, so one element under different numbers yields different tables.
   */
  private ModelTable findOrAddItem(Connection conn, UserContext userContext, String elementName, String tableAlias, String defaultTableName, int itemType, String[] strdb)
  {
    ModelTable table;

    if (tableAlias == null || tableAlias.equals("") || 
    		tableAlias.equals(defaultTableName)) {
      tableAlias = "";
    }
    
    String key = elementName + "#" + itemType;
    if( !columnTypes.containsKey(key) )
    {
      if( columnTableMap.containsKey(key) ) {
          table = columnTableMap.get(key);
      } else {
          table = new ModelTable(conn, dbType, userContext, owner, elementName, strdb);
          table.itemType = itemType;
          columnTableMap.put(key, table);
          tables.add(table);
          table.alias = "n" + nextIndex();
      }

      columnTypes.put(key, table);
    }
    else
      table = columnTypes.get(key);

    return table;
  }

  /**
   * Maps operator names to JSON query operators. EQUAL and empty give "=", which buildMongoFilter
   * writes as plain equality; BETWEEN stays a marker; unknown names pass through.
   */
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

  /**
   * isNot negates, e.g. GT gives <= and NOTIN gives IN; any unknown name, empty included, gives =
   * or <>.
   */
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

  /**
   * Codes 1 to 9 map to the operators below; any other code returns null.
   */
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

  /**
   * Reads the code child's text, else the value child's, else empty, and converts it with
   * convertValue.
   */
  private Object readMongoValue(Node node_Value, String itemtype, String operator, boolean isSqlValue)
  {
    String valuetype = null;
    String value = "";
    Object query = null;

    Properties properties = XmlDocument.attributesToProperties(node_Value);
    valuetype = properties.getProperty("valuetype");

    if( valuetype == null )
      valuetype = "";

    if( node_Value.hasChildNodes() )
    {
      Node node = XmlDocument.selectNode(node_Value, "value/code");

      if( node != null )
        value = XmlDocument.getNodeText(node);
      else
        value = XmlDocument.getNodeText(XmlDocument.selectNode(node_Value, "value/value"));

      if( value == null )
        value = "";
    }

    query = convertValue(value, itemtype, operator, isSqlValue);

    return query;
  }

  // convert string to mongo query value
  private Object convertValue(String strValue, String itemtype, String operator, boolean isSqlValue)
  {
    // Strips one pair of surrounding single quotes. For numeric item types the result is a Double
    // when it parses, e.g. "'42'" gives 42.0, and otherwise stays text; a numeric LIKE keeps its
    // quotes.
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
        }
        break;
    }

    if( (value != null) && (idx == 2) )
    {
      Object number = NumberParser.parseDouble(value);
      if( !Double.isNaN( ((Double) number).doubleValue() ) ) {
        query = number;
      } else
        query = value;
    }
    else
      query = value;

    return query;
  }

  /**
   * Reads the value the same way as readMongoValue but returns it quoted for SQL through
   * quoteValue.
   */
  private String formatNodeValue(Node node_Value, String itemtype, String operator, boolean isSqlValue)
  {
    String valuetype = null;
    String value = "";

    Properties properties = XmlDocument.attributesToProperties(node_Value);
    valuetype = properties.getProperty("valuetype");

    if( valuetype == null )
      valuetype = "";

    if( node_Value.hasChildNodes() )
    {
      Node node = XmlDocument.selectNode(node_Value, "value/code");

      if( node != null )
        value = XmlDocument.getNodeText(node);
      else
        value = XmlDocument.getNodeText(XmlDocument.selectNode(node_Value, "value/value"));

      if( value == null )
        value = "";
    }

    value = quoteValue(value, itemtype, operator, isSqlValue);

    return value;
  }

	/**
	 * Quotes a value for SQL. Numeric types and values holding a ${...} parameter go out as given,
	 * e.g. 42. An already quoted value is escaped and requoted unless isNumeric is set, which
	 * callers take from issqlvalue. Other values are escaped and quoted, so abc gives 'abc', and a
	 * quoted number such as '5' stays quoted.
	 */
	private String quoteValue(String value, String type, String operator, boolean isNumeric)
	{
		// checks whether the value is already quoted
		String quoted = "";
		
		int _type = typeCode(type.toUpperCase());

		if (value.startsWith("'") && value.endsWith("'"))
			_type = 1;
		else
			if (value.indexOf("${") > -1 && value.indexOf("}") > -1)
				_type = 2;
			
		switch (_type)
		{
			case 2: // looks like parameters
				quoted = value;
				if (value.length() > 0 && value.charAt(0) == '\'' && value.charAt(value.length()-1) == '\'')
				{
					// quote the values
					if (operator.equals("LIKE") || operator.equals("NOT LIKE"))
					{
						if (isNumeric)
							quoted = "'" + value.substring(1, value.length()-1) + "'";
						else
							quoted = "'" + NumberParser.escape(dbType, value.substring(1, value.length()-1)) + "'";
					}
					else
					{
						if (isNumeric)
							quoted = value.substring(1, value.length()-1);
						else
							quoted = NumberParser.escape(dbType, value.substring(1, value.length()-1));
					}
				}
				break;
			default:
				// make sure the value if quoted
				if (value.length() > 0 && value.charAt(0) == '\'' && value.charAt(value.length()-1) == '\'')
				{
					if (isNumeric)
						quoted = value;
					else
					{
						quoted = value.substring(1, value.length()-1);
						quoted = "'" + NumberParser.escape(dbType, quoted) + "'";
					}
				}
				else
				{
					quoted = value;
					if (!isNumeric)
						quoted = "'" + NumberParser.escape(dbType, quoted) + "'";
				}
				break;
		}

		return quoted;
	}

	/**
	 * gets the next index number
	 **/
	private int nextIndex()
	{
		// Each call returns one more than the larger of the last number and the cube's max index,
		// e.g. from 20 with max index 25 the calls give 26, then 27; cubeModel must be set.
		defaultPageSize = Math.max(defaultPageSize, cubeModel.getMaxIndex(false))+1;
		return defaultPageSize;
	}


	public static boolean isNumericType(String type)
	{
		// True only for typeCode 2.
		switch ( typeCode(type.toUpperCase()) )
		{
			case 2: return true;
			default:
				return false;
		}
	}

	/**
	 * returns the code of a col. type: unknown (0), string (1),
	 * number (2), date (3), datetime (4), timestamp (5).
	 */
	public static int typeCode(String type)
	{
		int _type = 0;
		
		// Case-insensitive and ignores size suffixes, e.g. "varchar(10)" gives 1, "decimal(12,2)"
		// 2 and "timestamp" 5; TEXT, BOOLEAN and any other name give 0.
		String destType = type.toUpperCase();
		// take only the first part: ie: VARCHAR(10) --> VARCHAR
		if (destType.indexOf("(") > -1)
			destType = destType.substring(0, destType.indexOf("("));
		destType = destType.trim();
		
		// VARCHAR
		if (destType.equals("CHAR") || 
			destType.equals("VARCHAR") || destType.equals("VARCHAR2")
		   )
			{ _type = 1; }
		else
		if (destType.equals("NUMBER") || 
			destType.equals("INTEGER") || destType.equals("INT") || destType.equals("BIGINT") ||
			destType.equals("FLOAT") || destType.equals("SMALLINT") || destType.equals("DECIMAL") ||
			destType.equals("NUMERIC") || destType.equals("TINYINT") || destType.equals("DOUBLE") ||
			destType.equals("MEDIUMINT") || destType.equals("MEDIUMINT UNSIGNED") || destType.equals("SMALLINT UNSIGNED")
		   )
			{ _type = 2; }
		else
		if (destType.equals("DATE"))
			{ _type = 3; }
		else
		if (destType.equals("DATETIME"))
			{ _type = 4; }
		else
		if (destType.equals("TIMESTAMP"))
			{ _type = 5; }
		else
            _type = 0; // not sure, so return unknown
		
        return _type;
    }

	public static String typeName(int t)
	{
		// Label for a typeCode result; 0 and any other value give "unknown".
		String typeName = "unknown";
		switch(t)
		{
			case 1:
				typeName = "string";
				break;
			case 2:
				typeName = "number";
				break;
			case 3:
				typeName = "date";
				break;
			case 4:
				typeName = "datetime";
				break;
			case 5:
				typeName = "timestamp";
				break;
		}
		
		return typeName;
	}


	/**
	 * wraps a date/time column so that it is rendered as yyyyMMddHHmmss text
	 */
	public static String formatDateColumn(String col, int valueType, int destType)
	{
		// Only dbType codes 1 to 5 can get a wrapper, e.g. code 5 turns o.d into DATE_FORMAT(o.d,
		// '%Y%m%d%H%i%S'); other valueTypes and codes return col unchanged.
		String _value = col;

		if (valueType == 3)
		{
			switch(destType)
			{
				case 1:
				case 2:
				case 3:
				case 4:
					_value = "TO_CHAR(" + col + ", 'YYYYMMDDHH24MISS')";
					break;
				case 5:
					_value = "DATE_FORMAT(" + col + ", '%Y%m%d%H%i%S')";
					break;
			}
		}
		else
		if (valueType == 4)
		{
			switch(destType)
			{
				case 3:
				case 2:
				case 1:
					_value = "TO_CHAR(" + col + ", 'YYYYMMDDHH24MISS')";
					break;
				case 5:
					_value = "DATE_FORMAT(" + col + ", '%Y%m%d%H%i%S')";
					break;
			}
		}
		else
		if (valueType == 5)
		{
			switch(destType)
			{
				case 3:
				case 2:
				case 1:
					_value = "TO_CHAR(" + col + ", 'YYYYMMDDHH24MISS')";
					break;
				case 5:
					_value = "DATE_FORMAT(" + col + ", '%Y%m%d%H%i%S')";
					break;
			}
		}

		return _value;
	}
	public int getDbType()
	{
		return dbType;
	}
}
