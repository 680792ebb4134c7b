/*
 * Loads a six-row MariaDB sales table into a file cube under a temporary directory and checks
 * pivot query results against sums worked out from those rows. The nested Objects class replaces
 * the content store: the CUBE1 entry lists the cube's dimensions and measures, and each metric
 * entry names CUBE1 as its cube. The static fields are shared by every test. run() always queries
 * through the static store, so a test that needs another cube swaps that field and puts the old
 * one back in finally. Each query carries its own id (q1 to q8), and q6 is the id given a
 * cancelled monitor in the shared query cache.
 */
package com.velradex.cube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.metaobject.CubeMonitor;
import com.velradex.metaobject.MetaObject;
import com.velradex.pivot.CacheInfo;
import com.velradex.pivot.RowValue;
import com.velradex.pivot.FilterSet;
import com.velradex.pivot.ReportItem;
import com.velradex.report.pivot.PivotRequest;
import com.velradex.rpc.TestRegistry;
import com.velradex.rpc.igcServer;

/**
 * The file cube: loaded from a table on MariaDB, then queried by one and two dimensions with
 * every aggregation, a filter, an offset and limit, and cancelled.
 */
public class CubeStoreTest {

	/**
	 * Made unique per run from the nanosecond clock, so runs on the same server never share a
	 * database.
	 */
	static String dbName;
	static File root;
	/**
	 * Every query helper reads this field, so a test that builds its own cube assigns it and
	 * restores the saved cube afterwards.
	 */
	static CubeStore store;
	static Objects cs;

	/** The cube object and its metric objects, as the content store holds them. */
	static class Objects extends ContentService {
		/**
		 * Maps a uid to the XML inside the content item. Putting a key here is what makes
		 * findObjectByKey find an object for that uid.
		 */
		final Map<String, String> contents = new HashMap<String, String>();

		Objects(igcServer s) {
			super(s, "u", 1, "a", "d", false, true, null, false);
		}

		/**
		 * A uid that was never put gives null. CUBE1 gives a cube object, and any other known uid
		 * gives a metric object whose name is its uid.
		 */
		public MetaObject findObjectByKey(Connection c, UserContext u, String id, boolean auth) {
			return contents.containsKey(id) ? new MetaObject("x", null, id, id.equals("CUBE1") ? MetaObject.TYPE_MCUBE : MetaObject.TYPE_METRIC, id, "", "", "", "", "", 0, 0, "") : null;
		}

		/**
		 * Wraps the stored XML in smsg and item elements. A uid with no entry is concatenated as
		 * the text "null".
		 */
		public String getContentItem(Connection c, UserContext u, MetaObject m, boolean wrap, int mode) {
			return "<smsg><item>" + contents.get(m.uid) + "</item></smsg>";
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		dbName = "igctest_c" + Long.toHexString(System.nanoTime());
		// Row sums that the tests rely on: region E has amounts 10, 20 and 30 (60), W has 5 and 15
		// (20), and N has 7. Customer c1 appears twice under E.
		TestRegistry.rootSql("CREATE DATABASE " + dbName,
				"CREATE TABLE " + dbName + ".sales (region VARCHAR(10), product VARCHAR(10), amount INT, customer VARCHAR(10), day DATE)",
				"INSERT INTO " + dbName + ".sales VALUES ('E','A',10,'c1','2026-01-01'),('E','B',20,'c2','2026-01-02'),"
						+ "('E','A',30,'c1','2026-01-03'),('W','A',5,'c3','2026-01-01'),('W','B',15,'c3','2026-01-02'),('N','C',7,'c4','2026-01-03')");
		root = Files.createTempDirectory("cube").toFile();
		// Set before the store is built, so the cube's files go under root/data. The measures test
		// writes its row file under this same path.
		CubeStore.dataRoot = root + "/data";
		igcServer server = new igcServer();
		server.appRoot = root + "/app";
		server.dbManager = com.velradex.engine.db.DbManager.create(server);
		// Registers the new database under the pool name SRC, which both loadTable calls use.
		server.dbManager.addDatabase("SRC", TestRegistry.HOST_URL + dbName, "root", dbName, null, null, false, null, false);
		cs = new Objects(server);
		// the cube's metrics: the dimensions by their column, the measures on amount or customer
		String[] dims = { "region:0A01", "product:0A02", "amount:0A03", "customer:0A04" };
		StringBuilder metrics = new StringBuilder("<MetricItems>");
		// Each entry is split as "column:uid". The dimension gets sequence i + 1, and its own
		// content item names CUBE1 as its cube.
		for (int i = 0; i < dims.length; i++) {
			String[] d = dims[i].split(":");
			metrics.append("<Metric name='" + d[0] + "' mcuid='" + d[1] + "' type='Dimension' sequence='" + (i + 1) + "'/>");
			cs.contents.put(d[1], "<objinfo cube='CUBE1'/>");
		}
		// Each entry is "uid:sequence". Five measures point at sequence 3 (amount) and 0B06 at
		// sequence 4 (customer).
		String[] measures = { "0B01:3", "0B02:3", "0B03:3", "0B04:3", "0B05:3", "0B06:4" };
		for (String m : measures)
			metrics.append("<Metric name='m' mcuid='" + m.split(":")[0] + "' type='Measure' sequence='" + m.split(":")[1] + "'/>");
		cs.contents.put("CUBE1", metrics + "</MetricItems>");

		// The cube must be created before any load adds rows to it.
		store = new CubeStore("sales", "sales", new CubeSchema(), null, false);
		store.createCube();
		// two loads, so the rows lie in two row files (data_0.i, data_1.i)
		assertEquals(5, store.loadTable(server, "SRC", "SELECT region, product, amount, customer, day FROM sales WHERE region <> 'N'"));
		assertEquals(1, store.loadTable(server, "SRC", "SELECT region, product, amount, customer, day FROM sales WHERE region = 'N'"));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Null when setUp failed before the store was assigned.
		if (store != null)
			store.closeAll();
		// Cleared because the field is static and would otherwise point later users at a deleted
		// directory.
		CubeStore.dataRoot = null;
		// The monitor put by cancelledQueryStops lives in a static cache shared across tests.
		igcServer.queryCache.remove("q6");
		TestRegistry.deleteTree(root);
		TestRegistry.rootSql("DROP DATABASE IF EXISTS " + dbName);
	}

	/**
	 * Builds a report item with the given uid and aggregation code, item type 11 and a mutable
	 * list of operand items. The test below shows the codes: 0 is a plain dimension, 1 sum, 2 min,
	 * 3 max, 4 count, 5 average and 6 distinct count.
	 */
	static ReportItem item(String uid, int function, ReportItem... fields) {
		ReportItem r = new ReportItem(null, null, null, null, 0, null, 0);
		r.uid = uid;
		r.sqlFunction = function;
		r.itemType = 11;
		r.expressionFields = new ArrayList<ReportItem>(Arrays.asList(fields));
		return r;
	}

	static List<ReportItem> list(ReportItem... items) {
		return new ArrayList<ReportItem>(Arrays.asList(items));
	}

	static ReportItem region() {
		return item("0A01", 0);
	}

	/**
	 * Measure 0B01 summing the amount dimension 0A03.
	 */
	static ReportItem sum() {
		return item("0B01", 1, item("0A03", 0));
	}

	/**
	 * The connection, user and other leading arguments are passed as null. The result object is
	 * filled in place by runQuery.
	 */
	static CacheInfo run(List<ReportItem> rows, List<ReportItem> cols, List<ReportItem> measures, FilterSet filters, String uqid, int offset, int limit) {
		PivotRequest request = new PivotRequest();
		request.rowItems = rows;
		request.columnItems = cols;
		request.measureItems = measures;
		request.filters = filters;
		CacheInfo result = new CacheInfo();
		store.runQuery(null, null, cs, null, "CUBE1", request, result, uqid, offset, limit);
		return result;
	}

	/** The result rows as "text|text|..." lines, in result order. */
	static List<String> lines(CacheInfo result) {
		List<String> lines = new ArrayList<String>();
		for (List<RowValue> row : result.getRows()) {
			StringBuilder sb = new StringBuilder();
			for (RowValue c : row)
				sb.append(sb.length() > 0 ? "|" : "").append(c.text);
			lines.add(sb.toString());
		}
		return lines;
	}

	/** The result rows as sorted lines. */
	static List<String> query(List<ReportItem> rows, List<ReportItem> cols, List<ReportItem> measures, FilterSet filters, String uqid) {
		// An offset and limit of 0 and 0 return every group, as offsetAndLimitCountGroups shows
		// with three regions.
		List<String> lines = lines(run(rows, cols, measures, filters, uqid, 0, 0));
		// Sorted so that expectations do not depend on the order in which the scan yields groups.
		java.util.Collections.sort(lines);
		return lines;
	}

	@Test
	public void queriesByOneAndTwoDimensionsWithEveryAggregation() {
		// SUM, MIN, MAX, AVG and COUNT of amount and the distinct count of customers, per region
		List<ReportItem> all = list(sum(), item("0B02", 2, item("0A03", 0)), item("0B03", 3, item("0A03", 0)),
				item("0B04", 5, item("0A03", 0)), item("0B05", 4, item("0A03", 0)), item("0B06", 6, item("0A04", 0)));
		// Trace for E: sum 10+20+30=60, min 10, max 30, average 20, count 3, and distinct
		// customers c1 and c2 give 2.
		assertEquals(Arrays.asList("E|60|10|30|20|3|2", "N|7|7|7|7|1|1", "W|20|5|15|10|2|1"),
				query(list(region()), list(), all, null, "q1"));
		// E and A pairs the rows 10 and 30 for a sum of 40, both from c1, so the distinct count is
		// 1.
		assertEquals(Arrays.asList("E|A|40|1", "E|B|20|1", "N|C|7|1", "W|A|5|1", "W|B|15|1"),
				query(list(region()), list(item("0A02", 0)), list(sum(), item("0B06", 6, item("0A04", 0))), null, "q2"));
	}

	@Test
	public void filterKeepsTheChosenMembers() {
		FilterSet filters = new FilterSet(null, null, null, null, 0, null);
		FilterSet.FilterEntry entry = filters.new FilterEntry();
		entry.item = region();
		// The filter's item is read through cs before the entry is used.
		entry.item.fetchItemNode(null, null, cs);
		for (String v : new String[] { "E", "N" }) {
			FilterSet.FilterEntry.Value value = entry.new Value();
			value.value = v;
			entry.values.add(value);
		}
		// Entries are keyed by the uid of the dimension they filter. Only rows whose region is E
		// or N are kept.
		filters.entries.put("0A01", entry);
		// W is filtered out, so A keeps only E's 10 and 30 (40), B keeps 20 and C keeps N's 7.
		assertEquals(Arrays.asList("A|40", "B|20", "C|7"), query(list(item("0A02", 0)), list(), list(sum()), filters, "q3"));
	}

	@Test
	public void offsetAndLimitCountGroups() {
		// the groups in the order the scan gives them, then the second one alone
		List<String> all = lines(run(list(region()), list(), list(sum()), null, "q4", 0, 0));
		assertEquals(3, all.size());
		// Uses lines() rather than query(), so the unsorted scan order is kept. Offset 1 with
		// limit 1 must equal the second of the three full groups.
		assertEquals(all.subList(1, 2), lines(run(list(region()), list(), list(sum()), null, "q5", 1, 1)));
	}

	@Test
	public void aColumnAddedByALaterLoadGroupsTheRowsLoadedBefore() throws Exception {
		CubeStore first = store;
		store = new CubeStore("sales2", "sales2", new CubeSchema(), null, false);
		try {
			store.createCube();
			// The first load has no customer column. The second load adds it for the N row only.
			store.loadTable(cs.server, "SRC", "SELECT region, product, amount FROM sales WHERE region <> 'N'");
			store.loadTable(cs.server, "SRC", "SELECT region, product, amount, customer FROM sales WHERE region = 'N'");
			// The five earlier rows have no customer and group under "null" with 10+20+30+5+15=80.
			// N's row groups under c4 with 7.
			assertEquals(Arrays.asList("c4|7", "null|80"), query(list(item("0A04", 0)), list(), list(sum()), null, "q7"));
		} finally {
			store.closeAll();
			store = first;
		}
	}

	@Test
	public void measuresStoredInTheRowsFillTheirOwnColumns() throws Exception {
		CubeStore first = store;
		// Saved so finally can put back the metric list that the other tests use.
		String metrics = cs.contents.get("CUBE1");
		store = new CubeStore("facts", "facts", new CubeSchema(), null, false);
		try {
			store.createCube();
			// Loads only the region column, so E and W become members of the first dimension.
			store.loadTable(cs.server, "SRC", "SELECT region FROM sales WHERE region <> 'N'");
			// one record per measure value: qty (field 0) and cost (field 1) of E and of W
			store.measureDimension.addField("qty", 0, 0, -1);
			store.measureDimension.addField("cost", 1, 0, -1);
			// Adds two measures whose uniquekey values 0 and 1 match the field numbers given to
			// addField just above.
			cs.contents.put("CUBE1", metrics.replace("</MetricItems>", "<Metric name='qty' mcuid='0C01' type='Measure' uniquekey='0'/>"
					+ "<Metric name='cost' mcuid='0C02' type='Measure' uniquekey='1'/></MetricItems>"));
			// The records need the cube's own member ids for E and W, read back from the loaded
			// dimension.
			int e = store.dimensions.get(0).findField("E").id, w = store.dimensions.get(0).findField("W").id;
			int[][] records = { { 0, e, 10 }, { 1, e, 4 }, { 0, w, 5 }, { 1, w, 2 } };
			// Written by hand as a second row file beside the one the load produced. Each record
			// is a key length and key bytes, then a value length and the value's UTF-8 text.
			try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(root + "/data/cube/facts/mdat/data_1.i"))) {
				for (int i = 0; i < records.length; i++) {
					// The key holds the record index, 1, VALUE_NUMBER, the measure field number
					// and the member id, in that order.
					byte[] key = CubeRow.encode(new int[] { i, 1, CubeRow.VALUE_NUMBER, records[i][0], records[i][1] });
					byte[] value = Integer.toString(records[i][2]).getBytes("UTF-8");
					out.writeInt(key.length);
					out.write(key);
					out.writeInt(value.length);
					out.write(value);
				}
			}
			// These measures have no operand items; they take item type 17 instead of 11.
			ReportItem qty = item("0C01", 1), cost = item("0C02", 1);
			qty.itemType = cost.itemType = 17;
			// Each region's qty and cost come straight from the written records: E has 10 and 4, W
			// has 5 and 2.
			assertEquals(Arrays.asList("E|10|4", "W|5|2"), query(list(region()), list(), list(qty, cost), null, "q8"));
		} finally {
			cs.contents.put("CUBE1", metrics);
			store.closeAll();
			store = first;
		}
	}

	@Test
	public void cancelledQueryStops() {
		CubeMonitor monitor = new CubeMonitor();
		// Cancelled before the query starts and stored under q6, the id the query below passes, so
		// the scan finds it and returns no rows.
		monitor.cancelled = true;
		igcServer.queryCache.put("q6", monitor);
		assertTrue(query(list(region()), list(), list(sum()), null, "q6").isEmpty());
	}
}
