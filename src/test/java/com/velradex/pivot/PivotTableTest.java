/*
 * Builds small pivot grids in memory from the five rows of DATA and checks their cell texts and
 * styles. setUp creates one ContentService and UserContext over a database registered as IGCBASE,
 * and grid then fills a CacheInfo with the rows, feeds the same values into the group states of
 * the region and year items, and passes region as row dimension, year as column dimension and
 * Sales plus a formula measure to PivotTable.initialize before processPivotResults. JUnit 4 makes
 * a new instance for each test method, so region, year, sales, formula and exact start fresh in
 * every test and a test may change them before calling grid. texts flattens the grid row by row
 * into pipe-joined strings.
 */
package com.velradex.pivot;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.engine.db.DbManager;
import com.velradex.rpc.TestRegistry;
import com.velradex.rpc.igcServer;

/**
 * The pivot grid of a small result (sales by region and year): headers, sums, a subtotal, a
 * formula measure, sorting, top-N and a style rule.
 */
public class PivotTableTest {

	static ContentService cs;
	static UserContext uc;
	/**
	 * Columns are region, year and amount; East 2020 occurs twice (10 and 1), so its cell must sum
	 * to 11, and all five amounts total 43.
	 */
	static final String[][] DATA = { { "East", "2020", "10" }, { "East", "2021", "20" }, { "West", "2020", "5" }, { "West", "2021", "7" },
			{ "East", "2020", "1" } };
	static final String THEME = "<item><themes><theme name='t'><Global><s name='normal' backcolor='1'/></Global><Default>"
			+ "<s name='Dimension'><data backcolor='5'/></s><s name='Formula'/><s name='hot'><data backcolor='255' bold='T'/></s>"
			+ "</Default></theme></themes></item>";

	@BeforeClass
	public static void setUp() throws Exception {
		igcServer server = new igcServer();
		server.dbManager = DbManager.create(server);
		server.dbManager.addDatabase("IGCBASE", TestRegistry.HOST_URL, "root", null, null, null, false, null, false);
		cs = new ContentService(server, "u", 1, "a", "d", false, true, null, false);
		uc = new UserContext(server, "alice", 1, "mts1", null, null, false);
	}

	/**
	 * Sets only uid, name, type and fieldName, with fieldName equal to the uid so the item matches
	 * its column by uid.
	 */
	static ReportItem item(String uid, String name, int type) {
		ReportItem r = new ReportItem(null, null, null, null, 0, null, 0);
		r.uid = uid;
		r.setName(name);
		r.itemType = type;
		r.fieldName = uid;
		return r;
	}

	/**
	 * These are the items handed to PivotTable as dimensions and measures, so the group values and
	 * sort order set on them below take effect.
	 */
	ReportItem region = item("r1", "Region", 11), year = item("y1", "Year", 11), sales = item("s1", "Sales", 17);
	String formula = "[Sales]*2";
	boolean exact = false;

	/** Lays out sales by region (rows) and year (columns) with Sales and Double = [Sales]*2. */
	PivotTable grid(RowOrdering top, boolean subtotal, List<HighlightOption> rules) throws Exception {
		CacheInfo result = new CacheInfo();
		result.add(item("r1", "Region", 11));
		result.add(item("y1", "Year", 11));
		result.add(item("s1", "Sales", 17));
		for (int i = 0; i < DATA.length; i++) {
			List<RowValue> row = new ArrayList<RowValue>();
			for (int j = 0; j < 3; j++) {
				// Each cell points at the result's own item for its column, not at the region,
				// year or sales fields.
				RowValue c = new RowValue(result.items.get(j));
				c.text = DATA[i][j];
				row.add(c);
			}
			result.rows.add(row);
			// The same text serves as all three value arguments, with the source row index i; the
			// second DATA row for East 2020 adds to the value already there.
			region.groupState.addValue(DATA[i][0], DATA[i][0], DATA[i][0], i, null);
			year.groupState.addValue(DATA[i][1], DATA[i][1], DATA[i][1], i, null);
		}
		sales.sqlFunction = 1;
		sales.calcMode = true;
		sales.numeric = true;
		ReportItem twice = item("f1", "Double", 23);
		// The formula's field list holds a separate item with Sales' uid and name, which the
		// expression refers to as [Sales].
		twice.expressionFields = new ArrayList<ReportItem>(Arrays.asList(item("s1", "Sales", 17)));
		twice.expressionText = formula;
		// A SUM formula on the row dimension yields the Total row that the first test expects.
		if (subtotal) {
			region.formulas.add(new FieldOption(new com.velradex.util.XmlDocument(
					"<formula targetfield='SUM' caption='Total' id='t' aliasgroup='g' aliastype='t' aliasname='n'/>").rootNode));
		}
		PivotTable pt = new PivotTable(0, 10, exact, 0, null, null, 0);
		pt.initialize(result, new ArrayList<ReportItem>(Arrays.asList(region)), new ArrayList<ReportItem>(Arrays.asList(year)),
				new ArrayList<ReportItem>(Arrays.asList(sales, twice)), new ArrayList<ReportItem>(), null, null, null, null, 0, 0, false, null, true,
				null, top, null, null, null);
		pt.processPivotResults(cs, uc, false, new HashMap<String, String>());
		// Styling runs only when a rule list is given, and in this order: theme and rules
		// recorded, rules applied, then expansions built; the first test passes an empty list so
		// these steps run with no rule.
		if (rules != null) {
			pt.applyStyle(THEME, null, null, rules, null, "t");
			pt.applyRules();
			pt.buildExpansions();
		}
		return pt;
	}

	static List<String> texts(PivotTable pt) {
		List<String> rows = new ArrayList<String>();
		for (List<GridCell> row : pt.cells) {
			StringBuilder sb = new StringBuilder();
			for (GridCell c : row)
				sb.append(sb.length() > 0 ? "|" : "").append(c.text);
			rows.add(sb.toString());
		}
		return rows;
	}

	@Test
	public void gridHasHeadersSumsFormulaAndSubtotal() throws Exception {
		// Worked: East 2020 is 10+1=11 and Double 22; the 2020 total is 11+5=16 (Double 32) and
		// the 2021 total is 20+7=27 (Double 54).
		assertEquals(Arrays.asList("Year|2020|2020|2021|2021", "Region|Sales|Double|Sales|Double", "East|11|22|20|40", "West|5|10|7|14",
				"Total|16|32|27|54"), texts(grid(null, true, new ArrayList<HighlightOption>())));
	}

	@Test
	public void totalOfAFormulaSpansTheWholeResult() throws Exception {
		// East 2020 sums two rows (10 and 1) of all 43
		formula = "[Sales]*100/total([Sales])";
		// total([Sales]) is 43 across all rows, so East 2020 gives 11*100/43=25.5813953 and East
		// 2021 gives 20*100/43=46.5116279.
		assertEquals("East|11|25.5813953|20|46.5116279", texts(grid(null, false, null)).get(2));
	}

	@Test
	public void exactArithmeticMultipliesInDecimal() throws Exception {
		exact = true;
		formula = "[Sales]*1.1=12.1";
		// In decimal 11*1.1 is exactly 12.1, so the comparison yields 1, while 20*1.1=22 yields 0;
		// in binary floating point 11*1.1 is not exactly 12.1.
		assertEquals("East|11|1|20|0", texts(grid(null, false, null)).get(2));
	}

	@Test
	public void sortsDescendingAndKeepsTopN() throws Exception {
		region.sortOrder = "desc";
		// Descending puts West before East; subList(2, 4) skips the two header rows.
		assertEquals(Arrays.asList("West|5|10|7|14", "East|11|22|20|40"), texts(grid(null, false, null)).subList(2, 4));
		// Top 1 by sales keeps the region with the larger sum, East (31 against West's 12).
		RowOrdering top = new RowOrdering();
		top.mode = "top";
		top.sortItem = sales;
		top.limit = 1;
		top.fromStart = false;
		// A fresh region item clears the descending sort order and the group values the first grid
		// added.
		region = item("r1", "Region", 11);
		assertEquals(Arrays.asList("Year|2020|2020|2021|2021", "Region|Sales|Double|Sales|Double", "East|11|22|20|40"), texts(grid(top, false, null)));
	}

	@Test
	public void styleRuleColoursTheCellsOfItsMeasure() throws Exception {
		HighlightOption hot = new HighlightOption(new com.velradex.util.XmlDocument("<rule key='hot' targetuid='s1' mode='2'/>").rootNode);
		PivotTable pt = grid(null, false, Arrays.asList(hot));
		// Row 2 is the first data row (East); column 1 is Sales for 2020 and column 2 is Double
		// for 2020.
		GridCell salesCell = pt.cells.get(2).get(1), doubleCell = pt.cells.get(2).get(2);
		assertEquals("hot_data", salesCell.getFormat().name);
		assertEquals(255, salesCell.getFormat().backgroundColor);
		// Double, not targeted by the rule, keeps the value 5, which matches the theme's Dimension
		// data style.
		assertEquals(5, doubleCell.getFormat().backgroundColor);
	}
}
