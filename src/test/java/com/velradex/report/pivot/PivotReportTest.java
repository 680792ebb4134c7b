/*
 * Runs pivot reports through the request interface of a live registry server and compares the
 * answers as exact strings. startBehindLicence creates the registry with user alice, starts and
 * listens, creates a separate database holding a three-row sales table registered as salesdb, and
 * saves the workspace WS1 under which every later object is addressed. The helpers chain saves:
 * cube saves a Table, a DataModel tying a pool to that table and a Cube over the model, returning
 * "cubeUid|tableUid", and sheetReport or report(name, ...) saves a Report on it while report(uid)
 * requests its first sheet. All tests share the registry and the data database, so each one saves
 * its objects under names of its own; dropRegistry removes both data databases and the registry.
 */
package com.velradex.report.pivot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velradex.content.ContentService;
import com.velradex.net.RequestHandler;
import com.velradex.rpc.TestRegistry;

/**
 * Reports run through a request (RequestHandler.REQUEST_REPORT): a report saved through
 * ContentWriter (request 4) is read from the registry, its queries run on the analysis data
 * source its cube names, and the grid comes back as a Sheet.
 */
public class PivotReportTest {

	/**
	 * Shared by every test in the class; set once in startBehindLicence and released in
	 * dropRegistry.
	 */
	private static TestRegistry reg;
	private static int port;
	private static String dataDb;

	@BeforeClass
	public static void startBehindLicence() throws Exception {
		reg = TestRegistry.create("/schema/igcbase.sql");
		reg.addUser("tenant1", "alice");
		reg.start(TestRegistry.licence("99991231"));
		port = reg.listen();
		// the analysis data: a small table in a database of its own, registered as "salesdb"
		dataDb = reg.dbName + "_data";
		// Rows: East 10 a, West 7 b, East 5 b, so East sums to 15, West to 7 and the whole table
		// to 22.
		TestRegistry.rootSql("CREATE DATABASE " + dataDb,
				"CREATE TABLE " + dataDb + ".sales (region VARCHAR(20), amount INT, product VARCHAR(10))",
				"INSERT INTO " + dataDb + ".sales VALUES ('East', 10, 'a'), ('West', 7, 'b'), ('East', 5, 'b')");
		// The pool name given here is what a DataModel's pool attribute must name for its queries
		// to reach this database.
		reg.server.dbManager.addDatabase("salesdb", TestRegistry.HOST_URL + dataDb, "root", null, "org.mariadb.jdbc.Driver",
				null, false, null, false);
		// WS1 must exist before saveObject addresses anything under /WS1.
		save("<smsg><item address='/WS1' name='WS1' type='Workspace'/></smsg>", "<smsg><item name='WS1' type='Workspace'/></smsg>");
	}

	@AfterClass
	public static void dropRegistry() throws Exception {
		// The second database is created only by percentOfTotalBesideEachColumnOfOneMeasure; IF
		// EXISTS keeps this drop working when that test did not get that far.
		TestRegistry.rootSql("DROP DATABASE IF EXISTS " + dataDb, "DROP DATABASE IF EXISTS " + dataDb + "2");
		reg.drop();
	}

	/**
	 * The grid of the amounts by region (rows) and product (columns): the product header row
	 * (its title "product of ${SHEET_NAME}" takes the sheet's name), then East 10 and 5, West
	 * nothing and 7.
	 */
	static final String GRID = "<Sheet columncount='3' rowcount='3' delimiter='%^;'><![CDATA[product of s1%^;a%^;b%^;East%^;10%^;5%^;West%^;%^;7]]></Sheet>";

	static String save(String item, String content) throws Exception {
		// The item document goes first and the content document second, both sent as alice.
		return TestRegistry.request(port, RequestHandler.REQUEST_SAVE, "alice", item, content);
	}

	/** Saves an object under /WS1 and returns its uid. */
	static String saveObject(String name, String type, String body) throws Exception {
		String answer = save("<smsg><item address='/WS1/" + name + "' name='" + name + "' type='" + type + "'/></smsg>",
				"<smsg><item name='" + name + "' type='" + type + "'>" + body + "</item></smsg>");
		assertTrue(answer, answer.contains("uid='"));
		// The greedy leading .* with (?s) spans line breaks and keeps the last uid='...' in the
		// answer, so for an answer holding one uid this returns just that uid.
		return answer.replaceAll("(?s).*uid='([^']*)'.*", "$1");
	}

	static String report(String uid) throws Exception {
		// sheet='0' asks for the report's first sheet.
		return TestRegistry.request(port, RequestHandler.REQUEST_REPORT, "alice", "<smsg><item uid='" + uid + "' sheet='0'/></smsg>",
				"<smsg/>");
	}

	/** A cube over the sales table of the data source pool, through a model of one table. */
	static String cube(String name, String pool) throws Exception {
		// The model gives the table the alias t1, which is why the logged SQL is expected to read
		// SUM(t1.amount).
		String table = saveObject(name + "T", "Table", "<columns><column name='region' datatype='VARCHAR'/><column name='amount' datatype='INT'/>"
				+ "<column name='product' datatype='VARCHAR'/></columns>");
		String model = saveObject(name + "M", "DataModel", "<objinfo pool='" + pool + "'/><tables><table uid='" + table
				+ "' name='sales' tablename='sales' alias='t1' path='/WS1/" + name + "T'/></tables><joins/>");
		// Callers split this on "\\|", since String.split takes a regular expression and a bare |
		// would split between every character.
		return saveObject(name, "Cube", "<objinfo model='" + model + "'/>") + "|" + table;
	}

	static String sheetReport(String name, String cube, String table) throws Exception {
		// The column title holds ${SHEET_NAME}, which the sheet name s1 replaces in GRID's first
		// cell.
		return saveObject(name, "Report", "<objinfo cube='" + cube + "'/><Pivot><Sheet name='s1'><Pivot>"
				+ "<RowDimensions><item uid='r1' id='r1' name='region' type='11' tables='" + table + "' columns='region'/></RowDimensions>"
				+ "<ColumnDimensions><item uid='p1' id='p1' name='product of ${SHEET_NAME}' type='11' tables='" + table + "' columns='product'/></ColumnDimensions>"
				+ "<Measures><item uid='m1' id='m1' name='amount' type='11' tables='" + table + "' columns='amount' aggregation='SUM'/></Measures>"
				+ "</Pivot></Sheet></Pivot>");
	}

	@Test
	public void reportOverATableAnswersTheGrid() throws Exception {
		// c[0] is the cube uid and c[1] the table uid that the items' tables attribute refers to.
		String[] c = cube("SalesCube", "salesdb").split("\\|");
		String uid = sheetReport("SalesReport", c[0], c[1]);
		assertEquals("<smsg>" + GRID + "</smsg>", report(uid));
		// the report's SQL is in the system monitor's log of analysis queries
		String log = TestRegistry.request(port, RequestHandler.REQUEST_CONTENT, "alice",
				"<smsg><info option='sysmon'/></smsg>", "<smsg><item vopt='2'/></smsg>");
		// The log must name the pool and contain the aggregated column under the model's alias.
		assertTrue(log, log.contains("<![CDATA[salesdb]]>") && log.contains("SUM(t1.amount)"));
	}

	@Test
	public void reportOnAMissingDataSourceAnswersAnError() throws Exception {
		String[] c = cube("LostCube", "nosuchdb").split("\\|");
		String answer = report(sheetReport("LostReport", c[0], c[1]));
		// The answer carries an error that names the unregistered pool and holds no grid.
		assertTrue(answer, answer.contains("errorcode='900'"));
		assertTrue(answer, answer.contains("nosuchdb"));
		assertTrue(answer, !answer.contains("<Sheet"));
	}

	@Test
	public void reportOverAFileCubeAnswersTheGrid() throws Exception {
		// the file cube of the sales table, loaded by the first report: dimensions Measure (0),
		// region (1), amount (2), product (3); its metric "af" reads the amount dimension
		String body = "<MetricItems><item name='amount' mcuid='af' fieldname='amount' type='Metric' sequence='2'/></MetricItems>"
				+ "<ExecuteSQL dbpool='salesdb'><SQL>SELECT region, amount, product FROM sales%s</SQL></ExecuteSQL>";
		String cube = saveObject("SalesFile", "MCube", String.format(body, ""));
		// The %s lets the descending variant add a sortorder attribute to the column item.
		String sheet = "<objinfo filecubeuid='" + cube + "'/><Pivot><Sheet name='s1'><Pivot>"
				+ "<RowDimensions><item uid='region' name='region'/></RowDimensions>"
				+ "<ColumnDimensions><item uid='product' name='product of ${SHEET_NAME}'%s/></ColumnDimensions>"
				+ "<Measures><item uid='amount' name='amount' type='Measure' sqlfunction='SUM'><Fields><field uid='af' name='amount'/></Fields>"
				+ "<Expression>[af]</Expression></item></Measures></Pivot></Sheet></Pivot>";
		String uid = saveObject("FileReport", "Report", String.format(sheet, ""));
		assertEquals("<smsg>" + GRID + "</smsg>", report(uid));
		// Descending swaps the product columns to b, a and each row's values with them: East 5 and
		// 10, West 7 and an empty cell.
		assertEquals("<smsg>" + GRID.replace("a%^;b%^;East%^;10%^;5%^;West%^;%^;7", "b%^;a%^;East%^;5%^;10%^;West%^;7%^;") + "</smsg>",
				report(saveObject("FileReportDesc", "Report", String.format(sheet, " sortorder='desc'"))));
		// The cube's data sits on disk under the app root, in a folder named after the cube uid.
		assertTrue(new File(reg.appRoot, "mcube/cube/" + cube + "/mdat/data_0.i").isFile());
		// saved again with another source, the cube is loaded anew
		save("<smsg><item uid='" + cube + "' name='SalesFile'/></smsg>",
				"<smsg><item name='SalesFile' type='MCube'>" + String.format(body, " WHERE region = 'West'") + "</item></smsg>");
		// Only West's row survives the WHERE clause, so product a disappears and the grid shrinks
		// to two by two.
		assertEquals("<smsg><Sheet columncount='2' rowcount='2' delimiter='%^;'><![CDATA[product of s1%^;b%^;West%^;7]]></Sheet></smsg>",
				report(uid));
	}

	@Test
	public void lockingAReportClearsItsTemporaryFiles() throws Exception {
		String uid = saveObject("TempReport", "Report", "<objinfo/>");
		// Temporary files of a report are named by the user id, an underscore and the report uid.
		String prefix = ContentService.lookupUser(reg.server, "alice", null).userId + "_" + uid;
		File file = new File(reg.appRoot, "temp/" + prefix + ".xml");
		File cubeQuery = new File(reg.appRoot, "mcube/temp/" + prefix + "/000001.log");
		// Same user but a different object part, so this file must survive the lock.
		File other = new File(reg.appRoot, "temp/" + prefix.replace(uid, "x") + ".xml");
		// One byte per file is enough to make each exist; the parent folders are created first.
		for (File f : new File[] { file, cubeQuery, other }) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[] { 1 });
		}
		TestRegistry.request(port, RequestHandler.REQUEST_CONTENT, "alice",
				"<smsg><info option='lock' detail='set' rcs='" + uid + "'/></smsg>", "<smsg><item uid='" + uid + "'/></smsg>");
		// The report's temp file is deleted and its whole cube query folder is removed, while the
		// other object's file stays.
		assertTrue(!file.exists());
		assertTrue(!cubeQuery.getParentFile().exists());
		assertTrue(other.exists());
	}

	/** A report on the cube whose sheet holds the extra XML and the row, column and measure items. */
	static String report(String name, String[] cube, String extra, String rows, String columns, String measures) throws Exception {
		// The extra XML goes inside the Sheet ahead of its Pivot, where the highlight test puts
		// its Style and Highlights.
		return report(saveObject(name, "Report", "<objinfo cube='" + cube[0] + "'/><Pivot><Sheet name='s1'>" + extra + "<Pivot><RowDimensions>"
				+ rows + "</RowDimensions><ColumnDimensions>" + columns + "</ColumnDimensions><Measures>" + measures
				+ "</Measures></Pivot></Sheet></Pivot>"));
	}

	/** An item of the sales table: uid, column, more attributes, then its children. */
	static String item(String[] cube, String uid, String column, String more, String children) {
		// id and name both equal the uid, so headers show the uid (for example "product"), and
		// cube[1] is the table uid.
		return "<item uid='" + uid + "' id='" + uid + "' name='" + uid + "' type='11' tables='" + cube[1] + "' columns='" + column + "' " + more
				+ ">" + children + "</item>";
	}

	@Test
	public void columnsSortDescending() throws Exception {
		String[] c = cube("SortCube", "salesdb").split("\\|");
		// Plain product title here; descending order puts b before a, so East reads 5 then 10 and
		// West 7 then an empty cell.
		assertEquals("<smsg><Sheet columncount='3' rowcount='3' delimiter='%^;'><![CDATA[product%^;b%^;a%^;East%^;5%^;10%^;West%^;7%^;]]></Sheet></smsg>",
				report("SortReport", c, "", item(c, "region", "region", "", ""), item(c, "product", "product", "sortorder='desc'", ""),
						item(c, "amount", "amount", "aggregation='SUM'", "")));
	}

	@Test
	public void subtotalRowsAndPercentOfTotal() throws Exception {
		String[] c = cube("TotalCube", "salesdb").split("\\|");
		// a subtotal of the products of each region; amount's share of the total 22 beside it
		String answer = report("TotalReport", c, "", item(c, "region", "region", "", "")
				+ item(c, "product", "product", "", "<Formulas><formula id='s' caption='Subtotal' targetfield='SUM'/></Formulas>"), "",
				item(c, "amount", "amount", "aggregation='SUM' aggrfunc='SUM'",
						"<Formulas><formula id='p' caption='Share' operation='PERCENT_OF_TOTAL' pinned='T'/></Formulas>"));
		// Product is a second row dimension and there are no column items, so each region, product
		// pair is a row, plus a Subtotal row per region; shares are of 22: 10/22=0.4545455,
		// 5/22=0.2272727, 15/22=0.6818182, 7/22=0.3181818.
		assertEquals("<smsg><Sheet columncount='4' rowcount='6' delimiter='%^;'><![CDATA[region%^;product%^;amount%^;Share%^;"
				+ "East%^;a%^;10%^;0.4545455%^;East%^;b%^;5%^;0.2272727%^;East%^;Subtotal%^;15%^;0.6818182%^;"
				+ "West%^;b%^;7%^;0.3181818%^;West%^;Subtotal%^;7%^;0.3181818]]></Sheet></smsg>", answer);
	}

	@Test
	public void percentOfTotalBesideEachColumnOfOneMeasure() throws Exception {
		// six sales in a data source of their own, "sharedb"
		TestRegistry.rootSql("CREATE DATABASE " + dataDb + "2", "CREATE TABLE " + dataDb + "2.sales (region VARCHAR(20), amount INT, product VARCHAR(10))",
				"INSERT INTO " + dataDb + "2.sales VALUES ('East', 10, 'A'), ('East', 20, 'B'), ('East', 5, 'A'), ('West', 7, 'A'), ('West', 3, 'C'),"
						+ " ('North', 25, 'B')");
		// Registered as a second pool so this test's six rows do not change the salesdb totals
		// other tests expect.
		reg.server.dbManager.addDatabase("sharedb", TestRegistry.HOST_URL + dataDb + "2", "root", null, "org.mariadb.jdbc.Driver", null, false,
				null, false);
		String[] c = cube("ShareCube", "sharedb").split("\\|");
		String answer = report("ShareReport", c, "", item(c, "region", "region", "", ""), item(c, "product", "product", "", ""),
				item(c, "amount", "amount", "aggregation='SUM' aggrfunc='SUM'", "<Formulas><formula caption='Share' operation='PERCENT_OF_TOTAL' pinned='T'/></Formulas>"));
		// each product's amount, then its part of that product's total (A 22, B 45, C 3)
		assertEquals("<smsg><Sheet columncount='7' rowcount='5' delimiter='%^;'><![CDATA[product%^;A%^;A%^;B%^;B%^;C%^;C%^;"
				+ "region%^;amount%^;Share%^;amount%^;Share%^;amount%^;Share%^;East%^;15%^;0.6818182%^;20%^;0.4444444%^;%^;%^;"
				+ "North%^;%^;%^;25%^;0.5555556%^;%^;%^;West%^;7%^;0.3181818%^;%^;%^;3%^;1]]></Sheet></smsg>", answer);
	}

	@Test
	public void totalAndSubtotalInFormulas() throws Exception {
		String[] c = cube("FormulaCube", "salesdb").split("\\|");
		// %1$s fills the uid, id, name and the function name alike, so the header reads "total" or
		// "subtotal" and the expression calls that function.
		String formula = "<item uid='%1$s' id='%1$s' name='%1$s' type='FormulaMeasure'><Fields><field uid='amount' name='amount'/></Fields>"
				+ "<Expression>[amount]*100/%1$s([amount])</Expression></item>";
		String amount = item(c, "amount", "amount", "aggregation='SUM'", "");
		// per region, amount as a percentage of all amounts (22); East sums two rows
		assertEquals("<smsg><Sheet columncount='3' rowcount='3' delimiter='%^;'><![CDATA[region%^;amount%^;total%^;"
				+ "East%^;15%^;68.1818182%^;West%^;7%^;31.8181818]]></Sheet></smsg>",
				report("TotalFormulaReport", c, "", item(c, "region", "region", "", ""), "", amount + String.format(formula, "total")));
		// per product, as a percentage of its region's amounts (East 15, West 7)
		assertEquals("<smsg><Sheet columncount='5' rowcount='4' delimiter='%^;'><![CDATA[product%^;a%^;a%^;b%^;b%^;"
				+ "region%^;amount%^;subtotal%^;amount%^;subtotal%^;East%^;10%^;66.6666667%^;5%^;33.3333333%^;West%^;%^;%^;7%^;100]]></Sheet></smsg>",
				report("SubtotalFormulaReport", c, "", item(c, "region", "region", "", ""), item(c, "product", "product", "", ""),
						amount + String.format(formula, "subtotal")));
	}

	@Test
	public void highlightRulesAndTrafficLightsColourTheirCells() throws Exception {
		String[] c = cube("StyleCube", "salesdb").split("\\|");
		// the rule gives amount's cells the sheet's style "alert"; counts of 2 or more are green
		String answer = report("StyleReport", c, "<Style><Default><s name='alert'><data backcolor='255'/></s></Default></Style>"
				+ "<Highlights><rule key='alert' targetuid='amount' mode='2'/></Highlights>", item(c, "region", "region", "", ""), "",
				item(c, "amount", "amount", "aggregation='SUM'", "") + item(c, "count", "amount", "aggregation='COUNT'",
						"<TrafficLight><light from='2' backcolor='65280'/></TrafficLight>"));
		// Row 0 is the header row, so the alert style covers column 1 on all three rows; only row
		// 1 (East, count 2) reaches the light's from value of 2, while West's count of 1 gets no
		// format.
		assertTrue(answer, answer.endsWith("<![CDATA[region%^;amount%^;count%^;East%^;15%^;2%^;West%^;7%^;1]]></Sheet><Formats>"
				+ "<Format row='0' col='1' name='alert_data' backcolor='255' forecolor='-1' fontstyle='0'/>"
				+ "<Format row='1' col='1' name='alert_data' backcolor='255' forecolor='-1' fontstyle='0'/>"
				+ "<Format row='1' col='2' name='count_data' backcolor='65280' forecolor='-1' fontstyle='0'/>"
				+ "<Format row='2' col='1' name='alert_data' backcolor='255' forecolor='-1' fontstyle='0'/></Formats></smsg>"));
	}

	@Test
	public void reportRunsAreListedInTheJobLog() throws Exception {
		// Two successful runs of one report and one failed run of another give the job log both
		// statuses.
		String[] c = cube("JobCube", "salesdb").split("\\|");
		String done = sheetReport("JobReport", c[0], c[1]);
		report(done);
		report(done);
		c = cube("JobLostCube", "nosuchdb").split("\\|");
		String failed = sheetReport("JobLostReport", c[0], c[1]);
		report(failed);
		String jobs = TestRegistry.request(port, RequestHandler.REQUEST_CONTENT, "alice", "<smsg><info option='sysmon'/></smsg>", "<smsg><item/></smsg>");
		assertTrue(jobs, jobs.contains("uid='" + done + "' userid='alice' status='completed' statuscode='1'")
				&& jobs.contains("objectuid='" + done + "' objectname='JobReport'  objectpath='/WS1/JobReport'"));
		// String.matches must cover the whole answer, and without (?s) the dots match no line
		// break, so this succeeds only on an answer without line breaks.
		assertTrue(jobs, jobs.matches(".*uid='" + failed + "' userid='alice' status='failed' statuscode='2'.*<!\\[CDATA\\[Database nosuchdb is not registered]]>.*"));
		// the report's runs under its job; only the newest is the last
		String runs = TestRegistry.request(port, RequestHandler.REQUEST_CONTENT, "alice", "<smsg><info option='jobdetail'/></smsg>",
				"<smsg><item jobid='" + done + "'/></smsg>");
		// At least two completed runs appear one after another under the report's job, each with a
		// numeric ellapsed value.
		assertTrue(runs, runs.matches(".*<process><run status='completed' statuscode='1' ellapsed='\\d+'/><run status='completed'.*"));
		// Summing the flag over all of the report's log rows gives 1 when exactly one row is
		// marked.
		assertEquals("1", reg.one("SELECT SUM(plast) FROM igcrptlogs WHERE iuid=?", done));
	}
}
