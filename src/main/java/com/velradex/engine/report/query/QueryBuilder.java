package com.velradex.engine.report.query;

import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.engine.db.DbPool;
import com.velradex.metaobject.ColumnType;
import com.velradex.metaobject.ConstantParam;
import com.velradex.metaobject.CubeParser;
import com.velradex.metaobject.FilterCondition;
import com.velradex.metaobject.FilterItem;
import com.velradex.metaobject.MetaObject;
import com.velradex.pivot.FilterSet;
import com.velradex.report.pivot.PivotQuery;
import com.velradex.report.pivot.PivotReportBuilder;
import com.velradex.report.pivot.PivotRequest;
import com.velradex.rpc.igcServer;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QueryBuilder {
    private static final Logger log = LoggerFactory.getLogger(QueryBuilder.class);

    public static final int MODE_NONE = 0;
    public static final int MODE_CUBE = 1;
    public static final int MODE_EXECUTE_SQL = 2; // single sql source
    public static final int MODE_THREE = 3;
    public static final int BASE_TYPE = 4;
    public static final int MODE_NOSQL = 5; // nosql query builder            
    public Map<String, ConstantParam> constants = new HashMap<String, ConstantParam>();
	private String aliasKeyword = " AS ";
	private int depth2;

    private PivotReportBuilder context2;
    private XmlDocument xmlDocument;
    private XmlDocument modelXml;
    private XmlDocument cubeDocument;
    private CubeModel columnSource;
    public Properties fieldProps;
    public List<Integer> codeColumnIndexes;
	public List<Integer> columnIndexes;
    public String pageField;

    private String rowDimension;
    private String columnDimension;
    private Map<String, ColumnType> columnTypes;
    private Map<String, ColumnType> codeJoins;
    private Map<String, ColumnType> columnMap;

	private Map<String, Properties> aliasProps;

    public String label;
    private String executeSql;
    private Map<String, ColumnType> columnTableMap;
    private List<ColumnType> tables;
    private List<JoinCondition> joinEdges;

    public boolean dirty = false;
    public int depth = 0;
	public String alias;
	private String dateFormat;
	public String resultUid;
    public Node filterNode;
	public Node rootNode;
	public String entryName;
	public int mode = QueryBuilder.MODE_NONE;
    public String alias2 = null;
    public ColumnRef filter = null;
	public ColumnRef altRef = null;
	public ColumnRef context = null;
	public ColumnRef globalHavingFilter = null;
	public ColumnRef currentQuery = null;
	public FilterSet filters = null;

    private JSONObject jsonFilter;
    private List<JSONObject> jsonFilters;

    public List<PivotQuery> dimensions;
    private Properties sheetProps = null;
    private int dbType2;
    private String cubeSql;
    private String dbType = null;
    private List<FilterCondition> conditions = null;
    private List<FilterCondition> columnItems = null;
    private List<FilterCondition> whereConditions = null;
    private List<FilterCondition> andFilters = null;
    private List<FilterCondition> dashboardHavingConditions = null;
	private List<List<FilterCondition>> groupConditions = null;
    private List<FilterCondition> aggregates = null;
    private List<FilterCondition> extraItems = null;
    private List<FilterItem> columnList = null;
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
    private int defaultPageSize = 20;
	private boolean useAliases = true;
    private int dataQueryMode = 0;

	/**
	 * Returns the pivot query's SQL with its parameters resolved; null or empty SQL comes back
	 * unchanged, and a result without an "sql" entry yields "".
	 */
	public String resolveSql(Connection dbconn, ContentService cservice, String uidorg, PivotQuery pivotQuery, UserContext uc) throws Exception {
		String sql = pivotQuery.sql;
		if (sql == null || sql.equals("")) return sql;
        Map paramValues = PivotReportBuilder.parseSqlQuery(dbconn, cservice, sql, pivotQuery.sqlParams, pivotQuery.sqlParamTypes, uidorg, dbType2, uc, this.constants);
        sql = paramValues.get("sql") != null ? paramValues.get("sql").toString() : "";
		return sql;
	}


	/**
	 * Builds one prompt element per constant. Type 2 constants are written through getSqlValue
	 * with the pool's dbType2, and all others use their raw value.
	 */
	public String promptsXml() {
		StringBuilder fxml = new StringBuilder();
		for (String paramName : this.constants.keySet()) {
			ConstantParam cp = constants.get(paramName);
			if (cp.getType() == 2) {
                fxml.append("<prompt name='" + cp.getName() + "'><![CDATA[" + cp.getSqlValue(true, -1, dbType2) + "]]></prompt>");
			} else {
				fxml.append("<prompt name='" + cp.getName() + "'><![CDATA[" + cp.getValue() + "]]></prompt>");
			}
		}
		return fxml.toString();
	}

    /**
     * Works out the cube for the selected sheet, the report mode and the database type, then loads
     * the cube or model metadata that mode needs. Prompt constants are seeded last.
     */
    public QueryBuilder(Connection dbconn, PivotReportBuilder owner, UserContext uc, String qxml, int index, String dateFormat) throws Exception {
        this.depth2 = index;
		columnTypes = new HashMap<String, ColumnType>();
        codeJoins = new HashMap<String, ColumnType>();
        columnMap = new HashMap<String, ColumnType>();
        this.context2 = owner;
		this.dateFormat = dateFormat;
        this.xmlDocument = new XmlDocument(qxml);
        Properties objProperties = null;
        Node objinfo = XmlDocument.selectNode(this.xmlDocument.document, "/smsg/item/objinfo");
        // This must run before filterProperties is read, because it is what sets filterNode.
        findPivotSheetProps();
        Properties filterProperties = filterNode != null ? XmlDocument.getAttributes(filterNode) : null;
        Properties shellProps = objinfo != null ? XmlDocument.getAttributes(objinfo) : null;
        
        // Cube lookup order: the sheet's cubeuid, then objinfo filecubeuid, then objinfo cube. An
        // empty string counts as missing at every step.
        if (filterProperties != null && filterProperties.containsKey("cubeuid") && !filterProperties.getProperty("cubeuid").equals("")) {
            alias2 = filterProperties.getProperty("cubeuid");
        } else if (shellProps != null) {
            alias2 = shellProps.getProperty("filecubeuid");
            if (alias2 == null || alias2 != null && alias2.equals("")) {
                alias2 = shellProps.getProperty("cube");
            }
        }

        // If no cube is named, it is inferred from the sheet's row, then column, then measure
        // dimensions. The first group that yields a cube wins.
        if (filterNode != null && (alias2 == null || alias2 != null && alias2.length() == 0)) {
            // try to pick cube from dimensions
            Node dims = XmlDocument.getChild(filterNode, "Pivot/RowDimensions");
            if (dims != null) {
                this.pickCubeFromDimensions(dbconn, uc, dims);
            }
            if (alias2 == null || alias2 != null && alias2.length() == 0) {
                // try to pick cube from dimensions
                dims = XmlDocument.getChild(filterNode, "Pivot/ColumnDimensions");
                if (dims != null) {
                    this.pickCubeFromDimensions(dbconn, uc, dims);
                } 
            }
            if (alias2 == null || alias2 != null && alias2.length() == 0) {
                // try to pick cube from dimensions
                dims = XmlDocument.getChild(filterNode, "Pivot/Measures");
                if (dims != null) {
                    this.pickCubeFromDimensions(dbconn, uc, dims);
                } 
            }
        } else {
            log.error("sheet information is null or cube is not specified in this report request");
        }       
        MetaObject metaOb = (alias2 != null && !alias2.equals("")) ? owner.getMetaObject(dbconn, uc, alias2, false) : null;
        // A cube that cannot be resolved gives metaType -1 to getReportMode.
        this.mode = PivotRequest.getReportMode(metaOb != null ? metaOb.metaType : -1);
        // The mode is already fixed at this point, so a cube found only by this fallback does not
        // change it.
        if ((alias2 == null || "".equals(alias2)) && shellProps != null && shellProps.containsKey("cube")) {
            alias2 = shellProps.getProperty("cube");
        }
        if (this.mode == QueryBuilder.MODE_CUBE || this.mode == QueryBuilder.MODE_NOSQL || this.mode == QueryBuilder.MODE_EXECUTE_SQL) {        
            MetaObject metaObject = owner.getMetaObject(dbconn, uc, alias2, false);            
            String cubexml = owner.getContentXml(dbconn, uc, metaObject, true, 3);
            this.cubeDocument = new XmlDocument(cubexml);
            Node cubeinfo = XmlDocument.selectNode(this.cubeDocument.document, "/smsg/item/objinfo");
			this.joinEdges = new ArrayList<JoinCondition>();
			this.tables = new ArrayList<ColumnType>();
			this.columnTableMap = new HashMap<String, ColumnType>();
            if (this.mode == MODE_EXECUTE_SQL) {
                Node executeSqlNode = this.cubeDocument.findNode("/smsg/item/ExecuteSQL");
                if (executeSqlNode != null) {
                    // In execute-SQL mode the dbpool attribute becomes the label, so it drives the
                    // pool lookup below.
                    this.cubeSql = XmlDocument.getAttribute(executeSqlNode, "dbpool");
                    this.executeSql = XmlDocument.getText(XmlDocument.getChild(executeSqlNode, "SQL"));
                          
                    this.label = this.cubeSql;                    
                }
				Node colsNode = this.cubeDocument.findNode("/smsg/item/ExecuteSQL/columns");
				this.aliasProps = new HashMap<String, Properties>();
				// Columns are keyed by uid, and a column without a uid is skipped. If two columns
				// share a uid, the later one replaces the earlier.
				if (colsNode != null) {
					List<Node> columnList = XmlDocument.getChildren(colsNode);
					for (int nCount = 0; nCount < columnList.size(); nCount++) {
						Properties cProperties = XmlDocument.getAttributes(columnList.get(nCount));
						if (cProperties.containsKey("uid") && !cProperties.getProperty("uid").equals("")) {
							this.aliasProps.put(cProperties.getProperty("uid"), cProperties);
						}
					}
				}                           
            } else if (this.mode != MODE_NOSQL) {                               
                // The cube's model attribute names the model object. The model's pool attribute
                // becomes the label.
                objProperties = XmlDocument.getAttributes(cubeinfo);
                log.debug(">> query execution with report type " + this.mode);
                metaObject = owner.getMetaObject(dbconn, uc, objProperties.getProperty("model"), false);
                String modelxml = owner.getContentXml(dbconn, uc, metaObject, true, 0);
                this.modelXml = new XmlDocument(modelxml);
                Node modelInfo = XmlDocument.selectNode(this.modelXml.document, "/smsg/item/objinfo");
                if (modelInfo != null) {
                    Properties mProperties = XmlDocument.getAttributes(modelInfo);
                    this.label = mProperties.getProperty("pool");
                }             
                // Cached models are keyed per user and cube, e.g. user 7 and cube "c1" give
                // "7_c1". A cached entry is reused only when its updateDate equals the model's,
                // and then through a new CubeModel filled by copyFrom.
                if (igcServer.reportCache.containsKey(uc.getUserId() + "_" + alias2)) {
                    log.debug("[QE] gettting from cache");
                    CubeModel cachedModel = igcServer.reportCache.get(uc.getUserId() + "_" + alias2);
                    
                    if (metaObject.updateDate == cachedModel.updateDate) {
                        log.debug("[QE] gettting from cache - refresh");
                        this.columnSource = new CubeModel();
                        columnSource.copyFrom(cachedModel);
                    }                            
                }
                // On a cache miss or a stale entry, the model is rebuilt and replaces the cache
                // entry. sqlSyntax is set after the put, so the cached instance carries it as
                // well.
                if (columnSource == null) {
                    log.debug("[QE] getting cube information");
                    columnSource = new CubeModel(alias2, uc, dbconn, owner, metaObject, this.modelXml);
                    columnSource.updateDate = metaObject.updateDate;
                    igcServer.reportCache.put(uc.getUserId() + "_" + alias2, columnSource);
                    Node sqlsyntax = this.cubeDocument.findNode("/smsg/item/sqlsyntax");
                    if (sqlsyntax != null) {
                        columnSource.sqlSyntax = XmlDocument.getText(sqlsyntax);
                    }
                }
                for (int nCurrentTable = 0; nCurrentTable < columnSource.getTables().size(); nCurrentTable++) {
                    ColumnType cTable = (ColumnType) columnSource.getTables().get(nCurrentTable);
                    cTable.load(dbconn, uc, owner);
                    this.tables.add(cTable);
                    // Tables are keyed as uid + "#" + name, e.g. uid "t1" and name "orders" give
                    // "t1#orders".
                    this.columnTableMap.put(cTable.uid + "#" + cTable.name, cTable);
                }
                log.debug("[QE] tables in this cube model : " + this.tables.size());
                for (int mIndex = 0; mIndex < columnSource.getJoins().size(); mIndex++) {
                    JoinCondition relation = (JoinCondition) columnSource.getJoins().get(mIndex);
                    if (relation.left != null && relation.right != null && (!Double.isInfinite(relation.left.weight) || !Double.isInfinite(relation.right.weight))) {
                        log.error("error on adhoc query, copy error");
                    }
                    this.joinEdges.add(relation);
                }
                log.debug("[QE] tables join in this cube model : " + this.joinEdges.size());
            } else {
				this.fieldProps = new Properties();
                Node nosqlNode = this.cubeDocument.findNode("/smsg/item/nosql");
                if (nosqlNode != null) {
                    this.dbType = XmlDocument.getAttribute(nosqlNode, "dbtype");
					this.fieldProps.put("dbtype", this.dbType);
					this.fieldProps.put("dbname", XmlDocument.getAttribute(nosqlNode, "dbname"));
					this.fieldProps.put("dbnode", XmlDocument.getAttribute(nosqlNode, "dbnode"));
                }
            }
        }        
        this.codeColumnIndexes = new ArrayList<Integer>();
		this.columnIndexes = new ArrayList<Integer>();
        // dbType2 stays 0 when no label or pool is found, and 0 keeps the " AS " alias keyword.
        this.dbType2 = 0;
        if (this.label != null) {
        	// Only the text before the first ";" names the pool, e.g. "sales;x" becomes "sales".
        	if (this.label.indexOf(";") > -1) {
            	this.label = this.label.substring(0, this.label.indexOf(";"));
        	}
            // A registered pool is tried first. Otherwise the pool is parsed from the
            // "/Connections/<label>" object.
            DbPool dbpool = owner.appContext.dbPools.getPool(this.label);
            if (dbpool == null) {               
                MetaObject dbobj = owner.findMetaObject(dbconn, uc, "/Connections/" + this.label, -1);
                if (dbobj != null) {
                    String dbpoolxml = owner.getContentXml(dbconn, uc, dbobj, true, 3);
                    XmlDocument dbspec = new XmlDocument(dbpoolxml);
                    CubeParser dbLoader2 = new CubeParser(owner.appContext, dbspec);
                    dbpool = dbLoader2.parsePool();
                }
            }
            if (dbpool != null) {
                this.dbType2 = dbpool.dbType;
            }
        }
        // Pool types 1 to 4 put a single space between an expression and its alias instead of " AS
        // ".
        switch (this.dbType2) {
            case 1: 
            case 2: 
            case 3: 
            case 4: 
                this.aliasKeyword = " ";
                break;
            default: 
        }
        
		// addPromptParams only adds names not yet in constants, so anything already there keeps
		// its value over a user parameter of the same name.
		PivotReportBuilder.fillCodeMappings(dbconn, context2, uc.getUserId(), this.constants);
        this.addPromptParams(uc);
    }

	/**
	 * Sets alias2 from the first dimension item whose parent path holds a category-1 object. The
	 * path is scanned from its end, so the entry nearest the end wins.
	 */
	private void pickCubeFromDimensions(Connection dbconn, UserContext uc, Node dim)
	{
		List<Node> cItems = XmlDocument.getChildren(dim);
		for (int ni = 0; ni < cItems.size(); ni++) {
			String itemUid = XmlDocument.getAttribute(cItems.get(ni), "uid");
			MetaObject metaObject = this.context2.getMetaObject(dbconn, uc, itemUid, false);
			if (metaObject != null) {
				List<MetaObject> p = this.context2.getParentPath(dbconn, uc, metaObject, this.dateFormat);
				for (int nPath = p.size() - 1; nPath >= 0; nPath--) {
					if (MetaObject.getTypeCategory(p.get(nPath).metaType) == 1) {
						this.alias2 = p.get(nPath).uid;
						break;
					}
				}
				if (this.alias2 != null && this.alias2.length() > 0) { 
					break;
				}
			}
		}			
	}
	    
    /**
     * Turns each user-context parameter into a type 2 constant without overwriting an existing
     * constant of that name.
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
    
    public boolean isFetchAll() {
        return this.useAliases;
    }

    /**
     * Selects the sheet at index depth2 and returns its Pivot attributes, or null when no sheet or
     * Pivot child exists.
     */
    public Properties findPivotSheetProps() {
        Properties properties = null;        
        Node root = XmlDocument.selectNode(this.xmlDocument.document, "/smsg/item");
        Node pivot = root != null ? XmlDocument.selectNode(root, "item/Pivot") : null;
        if (pivot != null && pivot.hasChildNodes()) {
            // The bound is the count of all child nodes, not only Sheet elements. A depth2 within
            // that count but past the last Sheet matches nothing, and filterNode stays null.
            if (this.depth2 >= pivot.getChildNodes().getLength()) {
                this.depth2 = 0;
            }
            for (int index = 0, sheetCount = index; index < pivot.getChildNodes().getLength(); index++) {
                if (pivot.getChildNodes().item(index).getNodeName().equals("Sheet")) {
                    // The first sheet is kept as rootNode only when a later sheet is selected. It
                    // supplies the drill-report filter.
                    if (sheetCount == 0 && this.depth2 != 0) { // maintain root node
                       this.rootNode = pivot.getChildNodes().item(index);
                    }
                    if (sheetCount == this.depth2) {
                        this.filterNode = pivot.getChildNodes().item(index);
                        break;
                    } else {
                        sheetCount++;
                    }
                }
            }
            if (this.filterNode != null) {
                Node pivotObj = XmlDocument.getChild(this.filterNode, "Pivot");
                if (pivotObj != null) {
                    properties = XmlDocument.getAttributes(pivotObj);
                    return properties;
                }
            }
        }
        return properties;
    }

    /**
     * Loads the selected sheet's dimensions, prompts and filters. It returns the sheet attributes,
     * or null when no sheet is found.
     */
    public Properties loadSheet(Connection dbconn, UserContext uc) throws Exception {
        this.dimensions = new ArrayList<PivotQuery>();
        
	    boolean bcluster = false;

        Node root = XmlDocument.selectNode(this.xmlDocument.document, "/smsg/item");
        Node pivot = root != null ? XmlDocument.selectNode(root, "item/Pivot") : null;
        if (pivot != null && pivot.hasChildNodes()) {
            if (this.depth2 >= pivot.getChildNodes().getLength()) {
                this.depth2 = 0;
            }
            for (int index = 0, sheetCount = index; index < pivot.getChildNodes().getLength(); index++) {
                if (pivot.getChildNodes().item(index).getNodeName().equals("Sheet")) {
                    if (sheetCount == 0 && this.depth2 != 0) { // maintain root node
                       this.rootNode = pivot.getChildNodes().item(index);
                    }
                    if (sheetCount == this.depth2) {
                        this.filterNode = pivot.getChildNodes().item(index);
                        break;
                    } else {
                        sheetCount++;
                    }
                }
            }
            if (this.filterNode != null) {
                this.sheetProps = XmlDocument.getAttributes(this.filterNode);               
                String sheetName = this.sheetProps.getProperty("name");
				bcluster = "T".equals(this.sheetProps.getProperty("bcluster"));
				// A non-empty <name> child takes precedence over the name attribute.
				String sName = XmlDocument.getChildText(this.filterNode, "name");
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
                double limit = NumberParser.toDouble(this.sheetProps.getProperty("resultlimit"));
                // A missing or unparsable resultlimit leaves depth unchanged. A fractional limit
                // is truncated, e.g. "100.7" gives 100.
                if (!Double.isNaN(limit)) {
                    this.depth = (int) limit;
                }
                Node queryMode = XmlDocument.selectNode(this.filterNode, "Sheet/Pivot");
                if (queryMode != null)
                {
                    Properties mode = XmlDocument.getAttributes(queryMode);
                    String dataQueryModeS = mode.getProperty("dataquerymode");
                    this.dataQueryMode = PivotRequest.getDataQueryMode(dataQueryModeS);
                }
                Node rows = XmlDocument.selectNode(this.filterNode, "Sheet/Pivot/RowDimensions");
                PivotQuery query = new PivotQuery(this.mode, this.dateFormat);
                query.useAliases = this.useAliases;
                if (rows != null && rows.hasChildNodes()) {                   
					List<Node> objList = XmlDocument.getChildren(rows);
					for (int aIndex = 0; aIndex < objList.size(); aIndex++) {
						query.addRow(dbconn, uc, this.context2, objList.get(aIndex));
					}
					if (query.rowDimension != null && query.columnDimension != null) {
						this.rowDimension = query.rowDimension;
						this.columnDimension = query.columnDimension;
					}                   
                }
                // Mode 1 uses row dimensions only. Mode 0 builds the full pivot, and mode 2 builds
                // one query per report item. Any other mode adds no query to dimensions.
                if (this.dataQueryMode == 1)
                {
                    this.dimensions.add(query);
                    Node sortOption = XmlDocument.selectNode(this.filterNode, "Sheet/SortOption");
                    if (sortOption != null) {
                        query.setSortOption(sortOption);
                    }
                    if (!query.useAliases) {
                        this.useAliases = false;
                    }
                }
                else if (this.dataQueryMode == 0)
                {
                    Node columns = XmlDocument.selectNode(this.filterNode, "Sheet/Pivot/ColumnDimensions");
                    if (columns != null && columns.hasChildNodes()) {
                        List<Node> objList = XmlDocument.getChildren(columns);
                        for (int aIndex = 0; aIndex < objList.size(); aIndex++) {
                            // Any column dimension turns aliases off.
                            this.useAliases = false;
                            query.addColumn(dbconn, uc, this.context2, objList.get(aIndex));
                        }
                    }
                    Node measures = XmlDocument.selectNode(this.filterNode, "Sheet/Pivot/Measures");
                    if (measures != null && measures.hasChildNodes()) {
                        List<Node> objList = XmlDocument.getChildren(measures);
                        for (int aIndex = 0; aIndex < objList.size(); aIndex++) {
                            query.addMeasure(dbconn, uc, this.context2, objList.get(aIndex), false);
                        }
                    }
                    Node c1item = XmlDocument.selectNode(this.filterNode, "Sheet/Pivot/c1");
                    if (c1item != null && c1item.hasChildNodes()) {
						List<Node> objList = XmlDocument.getChildren(c1item);
						// Only the first c1 child is added, as a measure with the flag set to
						// true.
						if (objList.size() > 0) {
							query.addMeasure(dbconn, uc, this.context2, objList.get(0), true);
						}
                    }
                    Node queryItems = XmlDocument.selectNode(this.filterNode, "Sheet/Pivot/QueryItems");
                    if (queryItems != null && queryItems.hasChildNodes()) {
                        List<Node> objList = XmlDocument.getChildren(queryItems);
                        for (int aIndex = 0; aIndex < objList.size(); aIndex++) {
                            query.addQueryItem(dbconn, uc, this.context2, objList.get(aIndex));
                        }
                    }
					// Cluster items are read only when the sheet has bcluster="T".
					if (bcluster) {
						Node clusterItems = XmlDocument.selectNode(this.filterNode, "Sheet/Pivot/Clusters");
						if (clusterItems != null && clusterItems.hasChildNodes()) {
							List<Node> objList = XmlDocument.getChildren(clusterItems);
							for (int i = 0; i < objList.size(); i++) {
								query.addCluster(dbconn, uc, this.context2, objList.get(i));
							}
						}
					}
					
                    Node sortOption = XmlDocument.selectNode(this.filterNode, "Sheet/SortOption");
                    if (sortOption != null) {
                        query.setSortOption(sortOption);
                    }
                    if (!query.useAliases) {
                        this.useAliases = false;
                    }
                    this.dimensions.add(query);                    
                }
                else if (this.dataQueryMode == 2)
                {
                    // Always set useAliases to false
                    this.useAliases = false;
                    Node rptItems = XmlDocument.selectNode(this.filterNode, "Sheet/Pivot/rptitems");
                    if (rptItems != null && rptItems.hasChildNodes()) {
                        List<Node> objList1 = XmlDocument.getChildren(rptItems);
                        for (int i = 0; i < objList1.size(); i++) {
                            // Each report item starts from a clone of the query holding the row
                            // dimensions, so the items do not share later changes.
                            PivotQuery pivotQuery2 = query.clone();
                            pivotQuery2.loadReportItem(dbconn, uc, this.context2, objList1.get(i));
                            if (pivotQuery2.filter != null) {
                                this.collectEntries(pivotQuery2.filter);
                            }
                            if (pivotQuery2.filterItem != null) {
                                this.propagateItem(pivotQuery2.filterItem);
                            }
                            this.dimensions.add(pivotQuery2);
                        }
                    }
                    
                }

				Node sheetFormula = XmlDocument.selectNode(this.filterNode, "Sheet/SheetFormula");
				// A non-empty sheet formula turns aliases off in every mode.
				if (sheetFormula != null && sheetFormula.hasChildNodes())  {
                    this.useAliases = false;
                }

				Node prompts = XmlDocument.selectNode(this.filterNode, "Sheet/sql_prompts");
                if (prompts != null) {
                    List<Node> objList = XmlDocument.getChildren(prompts);
                    for (int nc = 0; nc < objList.size(); nc++) {
                        // A sheet prompt replaces any existing constant of the same name. Its
                        // value is filled in below, on the same object.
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
                                            value = XmlDocument.getText(code);
                                        }
                                    }
                                    valCount++;
                                }
                            }
                        }
                        // With no value, or no code on the first value, both the initial and the
                        // current value become "".
                        cp.initialValue = value;
                        cp.setValue(value);
                    }
                }

				Node resultItem = XmlDocument.selectNode(this.filterNode, "Sheet/result");
				if (resultItem != null) {
					Properties resProps = XmlDocument.getAttributes(resultItem);
					this.resultUid = resProps.getProperty("uid");
				}

                Node fquery = XmlDocument.selectNode(this.filterNode, "Sheet/AuxFilter");
                // The filter set is created even without an AuxFilter. Aux and dashboard filters
                // both load into this one set, and constants are applied after each load.
                this.filters = new FilterSet(dbconn, uc, null, this.context2, this.mode, this.dateFormat);
                if (fquery != null) {
					this.filters.loadAuxFilter(dbconn, uc, fquery, this.context2, this.mode, this.dateFormat);
					this.filters.applyConstants(this.constants);
                }

				fquery = XmlDocument.selectNode(this.filterNode, "Sheet/DashboardFilter");
                if (fquery != null) {
					this.filters.loadDashboardFilter(dbconn, uc, this.context2, this.mode, this.dateFormat, fquery);
					this.filters.applyConstants(this.constants);
                }
                
                fquery = XmlDocument.selectNode(this.filterNode, "Sheet/Filter");
                if (fquery != null) {
                    this.filter = new ColumnRef(dbconn, uc, this.context2, fquery, this.mode, this.dateFormat);                    
                }
                // Filter entries are collected so that later steps see them.
                if (this.filter != null) {
                    this.collectEntries(this.filter);
                }

                fquery = XmlDocument.selectNode(this.filterNode, "Sheet/HavingFilter");
                if (fquery != null) {
                    this.altRef = new ColumnRef(dbconn, uc, this.context2, fquery, this.mode, this.dateFormat);                    
                }
                if (this.altRef != null) {
                    this.collectEntries(this.altRef);
                }

				String sheetDrill = this.sheetProps.getProperty("drillreport");
				// For a drill report, the filter of the first sheet becomes currentQuery, as long
				// as a first sheet was kept.
				if (this.rootNode != null && "T".equals(sheetDrill)) {
					fquery = XmlDocument.selectNode(this.rootNode, "Sheet/Filter");
					this.currentQuery = new ColumnRef(dbconn, uc, this.context2, fquery, this.mode, this.dateFormat);
				}
            }
        }
        // The global dfilter sits under /smsg/item and is read even when no sheet was found.
        root = root != null ? XmlDocument.getChild(root, "dfilter") : null;
        if (root != null) {
            Node fquery = XmlDocument.getChild(root, "Filter");
            if (fquery != null) {
                this.context = new ColumnRef(dbconn, uc, this.context2, fquery, this.mode, this.dateFormat);
            }
            if (this.context != null) {
                this.collectEntries(this.context);
            }
            fquery = XmlDocument.getChild(root, "HavingFilter");
            if (fquery != null) {
                this.globalHavingFilter = new ColumnRef(dbconn, uc, this.context2, fquery, this.mode, this.dateFormat);
            }
            if (this.globalHavingFilter != null) {
                this.collectEntries(this.globalHavingFilter);
            }
          
            // These params are read last and replace same-named constants, including sheet
            // prompts. A missing value becomes "".
            fquery = XmlDocument.getChild(root, "params");
            if (fquery != null) {
                List<Node> objList = XmlDocument.getChildren(fquery);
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
}
