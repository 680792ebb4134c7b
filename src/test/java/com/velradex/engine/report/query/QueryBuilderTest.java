/*
 * Creates a MariaDB database with sales, region and zone tables, registers it as pool1, and checks
 * the SQL that QueryBuilder generates from report sheet XML by running that SQL. The nested
 * Objects class holds the cube, model, table and metric objects in two maps. Path lookups and
 * document reads on it return null. generate() builds a QueryBuilder from a sheet, generates its
 * queries and takes the first one. run() executes that query's SQL with its parameters bound as
 * strings and keeps the first column mapped to the second in a TreeMap, so expected maps compare
 * regardless of row order. The shared owner and user context are built once in setUp.
 */
package com.velradex.engine.report.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.metaobject.MetaObject;
import com.velradex.report.pivot.PivotQuery;
import com.velradex.report.pivot.PivotReportBuilder;
import com.velradex.rpc.igcServer;
import com.velradex.rpc.TestRegistry;

/**
 * A report sheet's query over a cube of two joined tables (sales joined to region), run on
 * MariaDB; the execute-SQL mode; a sheet naming an unknown cube.
 */
public class QueryBuilderTest {

	static String dbName;
	static Connection db;
	static PivotReportBuilder owner;
	static UserContext uc;

	/** The content objects the builder reads: a cube, its model, its tables and metrics. */
	static class Objects extends ContentService {
		/**
		 * Objects by uid. Any uid never put here is looked up as null, and NOSUCHCUBE is never
		 * put.
		 */
		final Map<String, MetaObject> objects = new HashMap<String, MetaObject>();
		final Map<String, String> contents = new HashMap<String, String>();

		Objects(igcServer s) {
			super(s, "u", 1, "a", "d", false, true, null, false);
		}

		/**
		 * Registers both the object, under its parent, and its content, wrapped in an item
		 * element.
		 */
		void put(String uid, String parent, int type, String name, String content) {
			objects.put(uid, new MetaObject("x", parent, uid, type, name, "", "", "", "", "", 0, 0, ""));
			contents.put(uid, "<item>" + content + "</item>");
		}

		public MetaObject findObjectByKey(Connection c, UserContext u, String id, boolean auth) {
			return objects.get(id);
		}

		public MetaObject resolveObjectPath(Connection c, UserContext u, String path, int type) {
			return null;
		}

		public String getContentItem(Connection c, UserContext u, MetaObject m, boolean wrap, int mode) {
			// Only a wrapped read adds the smsg element around the stored item.
			return wrap ? "<smsg>" + contents.get(m.uid) + "</smsg>" : contents.get(m.uid);
		}

		public String readDocument(Connection c, UserContext u, String path, boolean include) {
			return null;
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		dbName = "igctest_q" + Long.toHexString(System.nanoTime());
		TestRegistry.rootSql("CREATE DATABASE " + dbName);
		db = DriverManager.getConnection(TestRegistry.HOST_URL + dbName, "root", "");
		try (Statement st = db.createStatement()) {
			st.execute("CREATE TABLE region (rid INT, rname VARCHAR(20), zid INT)");
			st.execute("CREATE TABLE zone (zid INT, zname VARCHAR(20))");
			st.execute("CREATE TABLE sales (rid INT, yr INT, amount INT)");
			// Region rows 1 and 2 (East, West) lie in zone 1 (South), and row 3 (North) lies in
			// zone 2 (Arctic).
			st.execute("INSERT INTO region VALUES (1,'East',1),(2,'West',1),(3,'North',2)");
			st.execute("INSERT INTO zone VALUES (1,'South'),(2,'Arctic')");
			// Sums by year: East has 30 in 2024 and 100 in 2025, West has 12 and North has 1000,
			// both in 2024.
			st.execute("INSERT INTO sales VALUES (1,2024,10),(1,2024,20),(1,2025,100),(2,2024,5),(2,2024,7),(3,2024,1000)");
		}
		igcServer server = new igcServer();
		server.dbManager = com.velradex.engine.db.DbManager.create(server);
		// The schema is set for the URL before the pool is added under the same name that the
		// model and the SQL cube name.
		server.dbManager.setSchema(TestRegistry.HOST_URL + dbName, "pool1", 5);
		server.dbManager.addDatabase("pool1", TestRegistry.HOST_URL + dbName, "root", dbName, null, null, false, null, false);
		Objects cs = new Objects(server);
		// the model: sales (T1) joined to region (T2) on rid, region to zone (T3) on zid
		cs.put("MODEL1", null, MetaObject.TYPE_CUBE_MODEL, "model", "<objinfo pool='pool1'/>"
				+ "<tables><table uid='T1' name='sales' tablename='sales' alias='n1' instance='0' path=''/>"
				+ "<table uid='T2' name='region' tablename='region' alias='n2' instance='0' path=''/>"
				+ "<table uid='T3' name='zone' tablename='zone' alias='n3' instance='0' path=''/></tables>"
				+ "<joins><join left='T1#0' right='T2#0' leftcolumn='rid' rightcolumn='rid'/><join left='T2#0' right='T3#0' leftcolumn='zid' rightcolumn='zid'/></joins>");
		cs.put("T1", "MODEL1", MetaObject.TYPE_TABLE, "sales", "<columns><column name='rid' datatype='INT'/><column name='yr' datatype='INT'/><column name='amount' datatype='INT'/></columns>");
		cs.put("T2", "MODEL1", MetaObject.TYPE_TABLE, "region", "<columns><column name='rid' datatype='INT'/><column name='rname' datatype='VARCHAR'/><column name='zid' datatype='INT'/></columns>");
		cs.put("T3", "MODEL1", MetaObject.TYPE_TABLE, "zone", "<columns><column name='zid' datatype='INT'/><column name='zname' datatype='VARCHAR'/></columns>");
		// The cube names only its model; tables and joins come from MODEL1's content.
		cs.put("CUBE1", null, MetaObject.TYPE_CUBE, "cube", "<objinfo model='MODEL1'/>");
		// The year metric the filter test names. Its parent is CUBE1.
		cs.put("M_YEAR", "CUBE1", MetaObject.TYPE_METRIC, "yr", "");
		// an SQL cube whose SQL takes the prompt yr
		cs.put("SQLCUBE", null, MetaObject.TYPE_SQL_CUBE, "sqlcube", "<objinfo/><ExecuteSQL dbpool='pool1'>"
				+ "<SQL>SELECT r.rname, s.amount FROM sales s JOIN region r ON r.rid = s.rid WHERE s.yr = ${yr}</SQL>"
				+ "<columns><column uid='C_NAME' alias='rname'/><column uid='C_AMOUNT' alias='amount'/></columns></ExecuteSQL>");
		// The builder's contentService is this stub, read back by generate().
		owner = new PivotReportBuilder(cs);
		uc = new UserContext(server, "alice", 1, "mts1", null, null, false);
		uc.userId = "alice";
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Clears the static report cache entry kept under the user id joined to the cube uid.
		igcServer.reportCache.remove("alice_CUBE1");
		if (db != null)
			db.close();
		TestRegistry.rootSql("DROP DATABASE IF EXISTS " + dbName);
	}

	/**
	 * Wraps the body in a single sheet that names the cube by uid.
	 */
	static String sheet(String cube, String body) {
		return "<smsg><item><Pivot><Sheet name='s1' cubeuid='" + cube + "'>" + body + "</Sheet></Pivot></item></smsg>";
	}

	/**
	 * Groups by region name from T2 and sums amount from T1, so the query must join sales to
	 * region.
	 */
	static final String ROWS_AND_SUM = "<Pivot><RowDimensions><item uid='M_REGION' id='r1' type='11' tables='T2' columns='rname' datatype='VARCHAR'/></RowDimensions>"
			+ "<Measures><item uid='M_AMOUNT' id='m1' type='11' tables='T1' columns='amount' aggregation='SUM' datatype='INT'/></Measures></Pivot>";

	/** The sums of 2024 by region. */
	static final Map<String, String> SALES_2024 = new TreeMap<String, String>(Map.of("East", "30", "North", "1000", "West", "12"));

	static PivotQuery generate(String qxml) throws Exception {
		QueryBuilder qb = new QueryBuilder(db, owner, uc, qxml, 0, "yyyyMMdd");
		qb.generateQueries(db, owner.contentService, uc, null);
		// Every test here reads only the first generated query.
		return qb.queries.get(0);
	}

	/** The first column of each row mapped to the second, as text. */
	static Map<String, String> run(String sql, java.util.List<String> params) throws Exception {
		Map<String, String> rows = new TreeMap<String, String>();
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++)
				ps.setString(i + 1, params.get(i));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					rows.put(rs.getString(1), rs.getString(2));
			}
		}
		return rows;
	}

	@Test
	public void sheetOfJoinedTablesGivesGroupedSums() throws Exception {
		// The year filter keeps only 2024 rows, so East's 100 from 2025 is left out and East sums
		// to 30.
		PivotQuery q = generate(sheet("CUBE1", ROWS_AND_SUM
				+ "<Filter><Condition operator='EQ'><items><item uid='M_YEAR' id='f1' kind='Metric' sources='T1' columns='yr' datatype='INT'/></items>"
				+ "<Values><value><code>2024</code></value></Values></Condition></Filter>"));
		// The generated SQL is the failure message, so a mismatch shows the text that ran.
		assertEquals(q.sqlText, SALES_2024, run(q.sqlText, q.sqlParams));
	}

	@Test
	public void joinsThroughATableTheSheetDoesNotName() throws Exception {
		// zone and sales are joined only through region; the path must come out the same again
		String qxml = sheet("CUBE1", ROWS_AND_SUM.replace("tables='T2' columns='rname'", "tables='T3' columns='zname'"));
		// With no year filter, South is East plus West over all years: 10+20+100+5+7=142. Arctic
		// is North's 1000.
		Map<String, String> expected = new TreeMap<String, String>(Map.of("Arctic", "1000", "South", "142"));
		for (int i = 0; i < 2; i++) {
			PivotQuery q = generate(qxml);
			assertEquals(q.sqlText, expected, run(q.sqlText, q.sqlParams));
		}
	}

	@Test
	public void executeSqlModeBindsItsPromptsAsParameters() throws Exception {
		// Both items use the SQL cube's column uids as their ids, and the prompt supplies 2024 for
		// yr.
		String qxml = sheet("SQLCUBE", "<Pivot><RowDimensions><item uid='C_NAME' id='C_NAME' type='11' tables='SQLCUBE' columns='rname' datatype='VARCHAR'/></RowDimensions>"
				+ "<Measures><item uid='C_AMOUNT' id='C_AMOUNT' type='11' tables='SQLCUBE' columns='amount' aggregation='SUM' datatype='INT'/></Measures></Pivot>"
				+ "<sql_prompts><prompt name='yr'><values><value><code>2024</code></value></values></prompt></sql_prompts>");
		QueryBuilder qb = new QueryBuilder(db, owner, uc, qxml, 0, "yyyyMMdd");
		qb.generateQueries(db, owner.contentService, uc, null);
		PivotQuery q = qb.queries.get(0);
		String sql = qb.resolveSql(db, owner.contentService, "SQLCUBE", q, uc);
		// The prompt must be neither left as ${yr} nor pasted into the text. 2024 has to arrive
		// through sqlParams instead.
		assertTrue(sql, !sql.contains("${") && !sql.contains("2024"));
		assertEquals(java.util.Arrays.asList("2024"), q.sqlParams);
		// The cube's SQL already filters on the year, so the sums match SALES_2024.
		assertEquals(SALES_2024, run(sql, q.sqlParams));
	}

	@Test
	public void sheetNamingAnUnknownCubeAnswersAnError() throws Exception {
		// NOSUCHCUBE was never registered, so the builder finds no cube.
		QueryBuilder qb = new QueryBuilder(db, owner, uc, sheet("NOSUCHCUBE", ROWS_AND_SUM), 0, "yyyyMMdd");
		// no mode and no data source: the caller answers an error instead of running a query
		assertEquals(QueryBuilder.MODE_NONE, qb.mode);
		assertNull(qb.poolName);
	}
}
