package com.velradex.engine.report.query;

import com.velradex.pivot.ExecuteParams;
import com.velradex.pivot.FilterParam;
import com.velradex.engine.report.grid.GridSettings;
import com.velradex.pivot.ReportItem;
import com.velradex.report.pivot.PivotQuery;
import com.velradex.report.pivot.PivotReportBuilder;
import com.velradex.metaobject.ColumnType;
import com.velradex.metaobject.ConstantParam;
import com.velradex.metaobject.FilterCondition;
import com.velradex.metaobject.FilterItem;
import com.velradex.metaobject.MetaObject;
import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class QueryBuilder {

	private static final Logger log = LoggerFactory.getLogger( QueryBuilder.class );

	public static final int MAX_LEVELS = 4;

	public Map<String, ConstantParam> constants = new HashMap<String, ConstantParam>();

	private Map<String, ColumnType> columnTypes;
	private Map<String, ColumnType> codeJoins;
	private Map<String, ColumnType> columnMap;

	public static final int DEFAULT_TIMEOUT_MS = 8000;

	private JSONObject pipeline;
	private List<JSONObject> jsonFilters;

	private String aliasKeyword = " AS ";
	private XmlDocument document;
	private PivotReportBuilder context2;
	private int depth2;

	public String currentSql;
	public Properties fieldProps;
	public String sourceRef;
	public List<Integer> columnIndexes;
	public String reportUid;
	public int resultCode = 0;
	public String reportName;
	public Node filterNode;
	public Node reportNode;
	public String reportPath;
	public int mode = 0;
	public String errorMessage = null;
	public ColumnRef rowsRef = null;
	public ColumnRef columnsRef = null;
	public ColumnRef filtersRef = null;
	public ColumnRef dataRef = null;
	public GridSettings gridSettings = null;
	private ColumnSource columnSource = null;
	private List<ColumnType> tables;
	private String cubeSql;
	private String sqlPrefix;
	private Map<String, Properties> aliasProps;
	private int dbType2;
	private boolean enabled = true;
	public List<PivotQuery> dimensions;
	private String dbType = null;
	private List<FilterCondition> conditions = null;
	private List<FilterCondition> havingConditions = null;
	private List<FilterCondition> whereConditions = null;
	private List<List<FilterCondition>> groupConditions = null;
	private List<FilterCondition> sortConditions = null;
	private List<FilterCondition> joinConditions = null;
	private List<FilterItem> columnList = null;

	private static final int TYPE_PROMPT = 9;

	private final int startIndex = 0;
	private final int LEVEL_LIMIT = 2;

	// registers a constant parameter for every level that has members, then descends into the child refs
	private void collectEntries( ColumnRef parameter ) {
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
									constant.add( level.members.get( k ).value );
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

	private String resolveAlias(FilterItem parameter) {
		String alias = parameter.alias;
		if (aliasProps != null && (alias == null || (alias != null && alias.equals(""))) && aliasProps.containsKey(parameter.id))
			alias = parameter.alias = aliasProps.get(parameter.id).getProperty("alias");
		return alias;
	}

	private void propagateItem( FilterItem column ) {
		for ( int i = 0; i < dimensions.size(); i++ )
			dimensions.get( i ).addColumn( column );
	}

	/**
	 * column item generate columns based on its children hierarchy
	 */
	private String buildItemExpression( Connection conn, UserContext userCtx, FilterItem column, boolean keepPrefix ) {
		String selectClause = null; //extra select clause for the column
		String[] quoteChar = quoteChars( dbType2 );

		if ( column.kind.equals( "Metric" ) ) { // Metric item with simple uref
			if ( mode == 5 ) { // NoSQL
				selectClause = column.fieldName;
				if ( column.sourceId != null && !column.sourceId.equals( "" ) )
					sourceRef = column.sourceId;
			}
			else if ( mode == 2 ) { // SQL cube
				selectClause = "t__t1_." + quoteChar[0] + resolveAlias( column ) + quoteChar[1];
				propagateItem( column );
			}
			else {
				for ( int i = 0; i < column.sourceNames.size(); i++ ) {
					ColumnType table = findOrAddItem( conn, userCtx, column.sourceNames.get( i ), column.alias, column.alias, column.getLevel(), quoteChar );
					String keyword = null;
					if ( keepPrefix )
						keyword = table.outputAlias + "." + column.columnNames.get( i );	//eg. t0.columnName
					else
						keyword = table.tableAlias + "." + column.columnNames.get( i );
					selectClause = keyword;
				}
			}
		}
		else if ( column.kind.equals( "CustomMetric" ) ) { //custom expression with multiple urefs
			String keyword = "";
			String expression = adaptExpression( column.expression, dbType2 );
			for ( int i = 0; i < column.children.size(); i++ ) {
				FilterItem p = column.children.get( i );
				String aggr = p.columnNames.get( 0 );
				String sourceName = p.sourceNames.get( 0 );
				String tableId = null;

				ColumnType table = findOrAddItem( conn, userCtx, sourceName, p.alias, p.columnNames.get( 0 ), p.lengths.get( 0 ), quoteChar );
				String columnName = table.tableAlias + "." + aggr;
				if ( keepPrefix ) {
					columnName = table.outputAlias + "." + aggr;	//eg. t0.columnName
				}

				if ( column.combineMode == 1 ) { //concatenate urefs in expression
					expression = NumberParser.substitute( expression, column.children.get( i ).getOperand( false ), columnName );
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
			String expression = column.formulaText;
			//create aggregation on every uref and put expression on top
			if ( mode == 5 ) {
				selectClause = column.fieldName;
				sourceRef = column.sourceId;
			}
			else {
				for ( int i = 0; i < column.sourceNames.size(); i++ ) {
					FilterItem filterColumn = null;
					String sourceName = column.sourceNames.get( i );
					String tableId = null;
					String columnName = null;

					if ( mode == 2 ) {
						// sqlcube - operands are replaced by the plain column names of the cube query
						columnName = column.fieldNames.get( i );
						for ( int j = 0; j < column.children.size(); j++ ) {
							if ( column.children.get( j ).kindCode == 11 )
								propagateItem( column.children.get( j ) );
						}
						columnName = "t__t1_." + quoteChar[0] + columnName + quoteChar[1];
						if ( !"".equals( expression ) )
							NumberParser.substitute( expression, column.children.get( i ).getOperand( false ), columnName );
						else {
							String plainColumn = columnName;
						}
					}
					else {
						column.children.get( i ).position = 0;
						columnName = buildSelectPart( conn, userCtx, column.children, null,
								mode == 2,
								column.children.get( i ), false, null, null, null, false, false ).toSql();
						findOrAddItem( conn, userCtx, sourceName, column.alias, column.columnNames.get( i ), column.lengths.get( i ), quoteChar );
					}

					if ( !"".equals( expression ) ) {
						keyword = NumberParser.substitute( expression, column.children.get( i ).getOperand( false ), columnName );
						keyword = NumberParser.substitute( keyword, "field", columnName );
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
			FilterItem flm = null;

			// rather than construct selectClause for an item, hand over those childs
			for ( int i = 0; i < column.children.size(); i++ ) {
				flm = column.children.get( i );
				for ( int k = 0; k < flm.sourceNames.size(); k++ ) {
					String sourceName = flm.sourceNames.get( k );
					String tableId = null;
					ColumnType table;
					String columnName = flm.columnNames.get( k );

					table = findOrAddItem( conn, userCtx, sourceName, flm.alias, flm.columnNames.get( k ), flm.lengths.get( k ), quoteChar );

					String c = table.tableAlias + "." + columnName;
					if ( keepPrefix ) {
						c = table.outputAlias + "." + columnName;   //eg. t0.columnName
					}

					if ( !"".equals( expression ) ) {
						keyword = NumberParser.substitute( expression, flm.children.get( k ).getOperand( false ), c );
						expression = keyword;
					}
					else {
						keyword = c;
					}
				}
			}
			selectClause = keyword;
		}

		if ( mode == 5 && selectClause.indexOf( "/" ) > -1 )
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
		Properties reportOptions = loadProperties( conn, userCtx );
		log.debug( "[QE] generate query + report parsing completed" );

		for ( int i = 0; i < dimensions.size(); i++ ) {
			generateItemQuery( conn, cs, userCtx, dimensions.get( i ), reportOptions, execParams );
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
		query.sqlText = "";
		query.queryNote = "";
		log.debug( "[QE] generate query + report item" );

		List addedAliases = new ArrayList<ReportItem>();
		groupConditions = new ArrayList<List<FilterCondition>>();
		columnList = new ArrayList<FilterItem>();
		query.whereClause = "";
		query.sortClause = "";
		query.columnsText = "";
		query.entries = new ArrayList<ColumnDef>();
		List dimensions = query.items;

		if ( mode == 5 ) {
			query.measurePaths = new ArrayList<>();
			Node itemNode = document.selectNode( "/smsg/item/nosql" );
			if ( itemNode != null ) {
				dbType = XmlDocument.getAttr( itemNode, "dbtype" );
				buildMatchQuery( conn, cs, userCtx, dimensions, addedAliases, query, reportOptions );

				String fieldlist = "";
				for ( int i = 0; i < dimensions.size(); i++ ) {
					if ( i == 0 )
						fieldlist = ( ( FilterItem ) dimensions.get( i ) ).fieldName;
					else
						fieldlist = fieldlist + ";" + ( ( FilterItem ) dimensions.get( i ) ).fieldName;
				}
				fieldProps.put( "fieldlist", fieldlist );
			}
		}
		else if ( mode == 2 ) {
			query.sqlText = sqlPrefix;
			currentSql = cubeSql;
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
			if ( columnSource != null && columnSource.prefixSql != null && !columnSource.prefixSql.equals( "" ) )
				query.sqlText = columnSource.prefixSql + "\n" + query.sqlText;
		}
		System.out.println( ">> query generation finished" );
	}

	/**
	 * build MongoDB match query, filters columns by conditions
	 */
	private void buildMatchQuery( Connection conn, ContentService cs, UserContext userCtx, List<FilterItem> addedColumns, List<FilterItem> addedAliases, PivotQuery query,
								  Properties reportOptions ) throws Exception {
		if ( addedColumns != null && addedColumns.size() > 0 ) {
			pipeline = new JSONObject();
			jsonFilters = new ArrayList<JSONObject>();

			if ( "T".equals( reportOptions.getProperty( "isdistinct" ) ) ) {
			}

			if ( filterNode != null )
				applyFilterConditions( conn, userCtx, query );

			buildProjectGroup( conn, cs, userCtx, addedColumns, addedAliases, query );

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
			query.sqlText = pipeline.toString();
		}
	}

	/**
	 * build project group
	 */
	private void buildProjectGroup( Connection conn, ContentService cs, UserContext userCtx, List<FilterItem> addedColumns, List<FilterItem> addedAliases, PivotQuery query ) {
		JSONObject project = new JSONObject();
		JSONObject groups = new JSONObject();
		JSONObject groupid = new JSONObject();

		String[] quoteChar = null;

		for ( int i = 0; i < addedColumns.size(); i++ ) {

			collectDataSources( conn, cs, userCtx, query, addedColumns.get( i ) );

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
				String expression = addedColumns.get( i ).expression;
				for ( int k = 0; k < addedColumns.get( i ).children.size(); k++ ) {
					FilterItem p = addedColumns.get( i ).children.get( k );
					String aggr = p.columnNames.get( 0 );
					String sourceName = p.formulaNames.get( 0 );
					String tableId = null;

					ColumnType table = findOrAddItem( conn, userCtx, sourceName, p.alias, p.columnNames.get( 0 ), p.lengths.get( 0 ), quoteChar );
					String columnName = table.tableAlias + "." + aggr;

					if ( addedColumns.get( i ).combineMode == 1 ) { //concatenate urefs in expression
						expression = NumberParser.substitute( expression, addedColumns.get( i ).children.get( k ).getOperand( false ), columnName );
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

				String keyword = "";
				String expression = null;
				FilterItem flm = null;

				// rather than construct selectClause for an item, hand over those childs
				for ( int k = 0; k < addedColumns.get( i ).children.size(); k++ ) {
					flm = addedColumns.get( i ).children.get( k );
					expression = flm.formulaText; //get expression with has multiple operands and put every measure instead
					for ( int u = 0; u < flm.formulaNames.size(); u++ ) {
						String sourceName = flm.formulaNames.get( u );
						String tableId = null;
						ColumnType table;
						String columnName = flm.columnNames.get( u );

						table = findOrAddItem( conn, userCtx, flm.sourceNames.get( u ), flm.alias, flm.columnNames.get( u ), flm.lengths.get( u ), quoteChar );

						String c = table.tableAlias + "." + columnName;

						if ( !"".equals( flm.formulaText ) ) keyword = NumberParser.substitute( expression, flm.children.get( u ).getOperand( false ), c );
						else keyword = c;

						expression = flm.formulaText;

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

		if ( !groups.isEmpty() ) {
			groups.put( "_id", groupid );
			pipeline.put( "$group", groups );
		}
	}

	private void buildSqlCubeQuery( Connection conn, UserContext userCtx, List<FilterItem> addedColumns, List<FilterItem> addedAliases, PivotQuery query,
									Properties reportOptions, ExecuteParams execParams ) throws Exception {
		if ( addedColumns != null && addedColumns.size() > 0 ) {
			String subSql = query.sqlText;
			Set varNames = PivotReportBuilder.extractVariableNames( conn, context2, subSql );

			if ( execParams != null && execParams.mode == 5 ) {
				for ( int i = 0; i < addedColumns.size(); i++ ) {
					if ( addedColumns.get( i ).id.equals( execParams.itemId ) ) {
						addedColumns.get( i ).setSortIndex( execParams.index + 1 );
					}
				}
			}

			loadFilters( conn, userCtx, varNames );
			applySecurityFilters( conn, userCtx, XmlDocument.findNode( document.root, "/smsg/item/SecurityFilter" ), query );
			if ( filterNode != null )
				applyAllFilters( conn, userCtx, query, true, varNames );

			applyCellFilter( conn, userCtx, query, execParams );

			query.sqlText = "SELECT ";

			if ( "T".equals( reportOptions.getProperty( "isdistinct" ) ) ) {
				query.sqlText += " DISTINCT";
			}

			processItems( conn, userCtx, addedColumns, addedAliases, true, new HashMap(), query, execParams );
			query.columnsText = query.buildColumns();  //create select part
			query.sqlText += " \nFROM \n(\n\n" + subSql + "\n\n) t__t1_";
			if ( query.whereClause != null && !query.whereClause.equals( "" ) )
				query.sqlText += "\n WHERE " + query.whereClause;

			if ( !query.sortClause.equals( "" ) )
				query.distinctFlag = true;

			appendClauses( query );
		}
	}

	/**
	 * collect all measure paths into query
	 */
	private void collectDataSources( Connection conn, ContentService cs, UserContext userCtx, PivotQuery query, FilterItem column ) {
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
	private void buildRolapQuery( Connection conn, UserContext userCtx, List<FilterItem> addedColumns, List<FilterItem> addedAliases, PivotQuery query, Properties reportOptions, ExecuteParams execParams ) throws Exception {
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
			Node securityFilter = XmlDocument.findNode( document.root, "/smsg/item/SecurityFilter" );

			processItems( conn, userCtx, addedColumns, addedAliases, false, new HashMap(), query, execParams );
			query.columnsText = query.buildColumns();  //create select part

			applySecurityFilters( conn, userCtx, securityFilter, query );

			// filter by execParams
			applyCellFilter( conn, userCtx, query, execParams );

			// where clause
			if ( filterNode != null )
				applyAllFilters( conn, userCtx, query, false, null );

			query.sqlText += " \nFROM \n";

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
			List filterNodes = XmlDocument.getChildNodes( securityFilter );
			for ( int i = 0; i < filterNodes.size(); i++ ) {
				Node filter = ( Node ) filterNodes.get( i );
				if ( "Filter".equals( XmlDocument.getNodeName( filter ) ) ) {
					Properties filterProps = XmlDocument.getNodeProperties( filter );
					String active = filterProps.getProperty( "active" );
					String auth = filterProps.getProperty( "authuid" );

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

			FilterItem column = null;
			for ( int j = 0; j < query.items.size(); j++ ) {
				if ( query.items.get( j ).id.equals( execParams.itemId ) ) {
					column = query.items.get( j );
					break;
				}
			}

			if ( column != null && column.kindCode == 90 ) {
				int prop_offset = 0;
				for ( int i = 0; i < execParams.params.size(); i++ ) {
					FilterParam param = execParams.params.get( i );
					if ( param.getType() == 1 ) {
						FilterItem headerColumn = column.children.get( execParams.index - prop_offset++ );
						String value = quoteValue( param.getValue(), headerColumn.title, "=", false );
						String operator = param.getOperator();
						FilterCondition line = new FilterCondition();
						line.type = "Condition";
						line.operator = "=";
						line.items.add( headerColumn );
						line.setValues( value, operator, null );
						cond.add( line );
					}
					else if ( param.getType() == 2 ) { //value execParams definition
						FilterItem headerColumn = null;
						for ( int j = 0; j < query.items.size(); j++ ) {
							if ( query.items.get( j ).id.equals( param.getUid() ) ) {
								headerColumn = query.items.get( j );
								break;
							}
						}
						if ( headerColumn != null ) {
							String value = quoteValue( param.getValue(), headerColumn.title, "=", false );
							String operator = param.getOperator();
							FilterCondition line = new FilterCondition();
							line.type = "Condition";
							line.operator = "=";
							line.items.add( headerColumn );
							line.setValues( value, operator, null );
							cond.add( line );
						}
					}
				}
				String fWhere = buildSqlWhere( conn, userCtx, cond );
				if ( fWhere != null && !"".equals( fWhere ) )
					if ( query.whereClause != null && !"".equals( query.whereClause ) )
						query.whereClause += " AND " + fWhere;
					else
						query.whereClause = fWhere;
			}
		}
	}

}
