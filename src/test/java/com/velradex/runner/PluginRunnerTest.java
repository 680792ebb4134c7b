/*
 * Drives the plugin request path end to end. Setup builds a registry with one user, starts two
 * servers on the same app root and database (the first one serves as the agent), creates a pl_data
 * table, and saves JavaPackage items through REQUEST_SAVE. Each test sends REQUEST_PLUGIN requests
 * whose doc1 item attributes choose the option: source, compile, exec, rpc_run, run_sql or
 * gridresult. The tests check the XML answers and what the calls did to the database. The last
 * test points the second server's agent settings at the first listener, checks that forwarded
 * calls give the same answers, and then restores the settings.
 */
package com.velradex.runner;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velradex.content.AgentConfig;
import com.velradex.net.RequestHandler;
import com.velradex.plugin.ControllerBase;
import com.velradex.rpc.TestRegistry;

public class PluginRunnerTest {

	/**
	 * Uids of the saved Calc and Broken items, taken from the save answers during setup.
	 */
	private static String calc, broken;
	private static TestRegistry reg;
	/**
	 * agentPort is served by the first server started and port by the second, which reg.server
	 * refers to once setup ends.
	 */
	private static int port, agentPort;

	/** What rpc_run runs: a class on the server's class path. */
	public static class Echo extends ControllerBase {
		/**
		 * The base runMethod runs first, then greeting is built from the method name and the who
		 * parameter; method hello with who=bob gives "hello bob".
		 */
		public void runMethod(String method, Map<String, String> param) {
			super.runMethod(method, param);
			param.put("greeting", method + " " + param.get("who"));
		}
	}

	@BeforeClass
	public static void startServerAndAgent() throws Exception {
		reg = TestRegistry.create("/schema/igcbase.sql");
		reg.addUser("tenant1", "alice");
		// the agent: a second server on the same app root and database, its own agent setting off
		reg.start(TestRegistry.licence("99991231"));
		// listen captures reg.server as it is now, so this listener keeps serving the first server
		// after start runs again.
		agentPort = reg.listen();
		// The second start replaces reg.server, so the agent settings changed later belong to this
		// server.
		reg.start(TestRegistry.licence("99991231"));
		port = reg.listen();
		try (Connection c = reg.connect(); Statement st = c.createStatement()) {
			// Amounts 3, 5 and 7 sum to 15 for Calc.total, and row C starts with a null name that
			// the procedure block sets to Cherry.
			st.execute("CREATE TABLE pl_data (code VARCHAR(10), name VARCHAR(30), amount INT)");
			st.execute("INSERT INTO pl_data VALUES ('A', 'Apple', 3), ('B', 'Banana', 5), ('C', NULL, 7)");
		}
		// Saved in path order, parents before children.
		save("/Public", "Workspace", "<item name='Public'/>");
		save("/Public/pkg", "Folder", "<item name='pkg'/>");
		calc = save("/Public/pkg/Calc", "JavaPackage", CALC_ITEM);
		// Broken's procedure calls putt, and compileErrorIsAnswered expects that name in the
		// compile error.
		broken = save("/Public/pkg/Broken", "JavaPackage", "<item name='Broken' type='JavaPackage'>"
				+ "<procedure name='run' dsource='IGCBASE'><![CDATA[params.putt(\"a\", \"b\");]]></procedure></item>");
	}

	private static final String CALC_ITEM = "<item name='Calc' type='JavaPackage'>"
			+ "<objinfo ds='IGCBASE'/><header>import java.math.BigDecimal;</header>"
			+ "<procedure name='total' dsource='IGCBASE'><![CDATA[\n"
			+ "__rs = __con.createStatement().executeQuery(\"SELECT SUM(amount) FROM pl_data\");\n"
			+ "__rs.next(); params.put(\"total\", new BigDecimal(__rs.getString(1)).toString());\n"
			+ "@PROCEDURE\nUPDATE pl_data\nSET name = 'Cherry'\nWHERE code = 'C'\n@END\n]]></procedure>"
			+ "<procedure name='fails' dsource='IGCBASE'><![CDATA[\n"
			+ "__con.createStatement().executeQuery(\"SELECT * FROM no_such_table\");\n]]></procedure></item>";

	/** Saves an item through REQUEST_SAVE; returns its uid. */
	private static String save(String address, String type, String item) throws Exception {
		// The item name is the last path segment; "/Public/pkg/Calc" gives "Calc".
		String name = address.substring(address.lastIndexOf('/') + 1);
		String answer = TestRegistry.request(port, RequestHandler.REQUEST_SAVE, "alice",
				"<smsg><item address='" + address + "' name='" + name + "' type='" + type + "'/></smsg>", "<smsg>" + item + "</smsg>");
		assertTrue(answer, answer.contains("nodepath='" + address + "'"));
		// Takes the value of the first uid attribute preceded by a space; (?s) lets the match
		// cross line breaks. With no uid in the answer, the answer comes back whole.
		return answer.replaceFirst("(?s).*? uid='([^']*)'.*", "$1");
	}

	@AfterClass
	public static void dropRegistry() throws Exception {
		reg.drop();
	}

	private static String plugin(int toPort, String item, String doc2) throws Exception {
		// item carries the option attributes as raw XML text, and doc2 is sent as given.
		return TestRegistry.request(toPort, RequestHandler.REQUEST_PLUGIN, "alice", "<smsg><item " + item + "/></smsg>", doc2);
	}

	@Test
	public void sourceIsGeneratedCompiledAndRun() throws Exception {
		// source is generated from the item in doc2, as the editor holds it; compile from the stored one
		String source = plugin(port, "option='source' uid='" + calc + "'", "<smsg>" + CALC_ITEM + "</smsg>");
		// Each line of the @PROCEDURE block becomes an append to the generated __psql_0 builder.
		assertTrue(source, source.contains("package pkg;") && source.contains("public class Calc extends ControllerBase")
				&& source.contains("import java.math.BigDecimal;") && source.contains("__psql_0.append(\"UPDATE pl_data\\n\");"));
		// compile works from the stored item, so doc2 is empty here.
		String compiled = plugin(port, "option='compile' uid='" + calc + "'", "<smsg/>");
		assertTrue(compiled, compiled.equals("<smsg><item uid='" + calc + "' status='S'/></smsg>"));
		// The input parameter x=1 comes back beside the result: total is 3+5+7=15.
		String run = plugin(port, "option='exec' jmodule='" + calc + "' jmethod='total'",
				"<smsg><params><param name='x'>1</param></params></smsg>");
		assertTrue(run, run.contains("<param name='total' type='static'><![CDATA[15]]></param>")
				&& run.contains("<param name='x' type='static'><![CDATA[1]]></param>"));
		// Confirms that the UPDATE in the procedure block ran against the database.
		try (Connection c = reg.connect(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT name FROM pl_data WHERE code = 'C'")) {
			assertTrue(rs.next() && "Cherry".equals(rs.getString(1)));
		}
		String fails = plugin(port, "option='exec' jmodule='" + calc + "' jmethod='fails'", "<smsg><params/></smsg>");
		// A SQL failure inside a procedure is answered as an error that names the missing table.
		assertTrue(fails, fails.startsWith("<smsg errorcode='900'") && fails.contains("no_such_table"));
		// The class attribute uses the binary name with $, because Echo is nested in this test
		// class.
		String rpc = plugin(port, "option='rpc_run' package='com.velradex.runner' class='PluginRunnerTest$Echo' method='hello'",
				"<smsg><params><param name='who'>bob</param></params></smsg>");
		assertTrue(rpc, rpc.contains("<param name='greeting'><![CDATA[hello bob]]></param>"));
	}

	@Test
	public void compileErrorIsAnswered() throws Exception {
		String answer = plugin(port, "option='compile' uid='" + broken + "'", "<smsg/>");
		// A compile failure is still a normal item answer, with status E and the compiler message.
		assertTrue(answer, answer.startsWith("<smsg><item uid='" + broken + "' status='E'><errormessage>")
				&& answer.contains("putt"));
		// No item was saved under this uid; the answer still has to carry an error message.
		String unknown = plugin(port, "option='compile' uid='00000000-0000abcd'", "<smsg/>");
		assertTrue(unknown, unknown.contains("<errormessage>"));
	}

	@Test
	public void runSqlAndGridResult() throws Exception {
		// %s selects the result mode; both runs below use the same query and output parameters.
		String sql = "<smsg><event><options><execute_sql dsource='IGCBASE' rmode='%s'>SELECT code, amount FROM pl_data ORDER BY code"
				+ "</execute_sql></options><params><oparams><param name='code'/><param name='amount'/></oparams></params></event></smsg>";
		String map = plugin(port, "option='run_sql'", String.format(sql, "map"));
		// In map mode each output parameter holds its column's values joined by semicolons, in
		// ORDER BY code order.
		assertTrue(map, map.equals("<smsg><item><output><param name='code'><![CDATA[A;B;C]]></param>"
				+ "<param name='amount'><![CDATA[3;5;7]]></param></output></item></smsg>"));
		String list = plugin(port, "option='run_sql'", String.format(sql, "list"));
		// The match replaces the whole answer only when it is a bare resultid; otherwise the
		// answer comes back unchanged and the next assertion fails.
		String id = list.replaceAll("<smsg><item resultid='([^']+)'></item></smsg>", "$1");
		assertTrue(list, !id.equals(list));
		String grid = plugin(port, "option='gridresult' resultid='" + id + "'",
				"<smsg><wgt><appl><f_columns><c kname='code' name='Code'/><c kname='amount' name='Amount'/></f_columns></appl></wgt></smsg>");
		// rowcount 4 is one header row of column names plus the three data rows; row 3 is the last
		// data row, C with 7.
		assertTrue(grid, grid.contains("rowcount='4' columncount='2'")
				&& grid.contains("<row index='0' header='T'><cell column='0'>Code</cell><cell column='1'>Amount</cell></row>")
				&& grid.contains("<row index='3'><cell column='0'>C</cell><cell column='1'>7</cell></row>"));
		String none = plugin(port, "option='run_sql'", "<smsg/>");
		// refused before any SQL runs
		assertTrue(none, none.startsWith("<smsg errorcode='900'") && none.contains("execute_sql"));
	}

	@Test
	public void execRpcRunAndCompileGoToTheAgent() throws Exception {
		AgentConfig agent = new AgentConfig(null);
		// Points the agent at the first server's listener, which runs the same code on the same
		// database.
		agent.host = "127.0.0.1";
		agent.port = Integer.toString(agentPort);
		// Inserted at the head of the agent server list and removed again in finally.
		reg.server.settings.agent.servers.add(0, agent);
		reg.server.settings.agent.enabled = true;
		try {
			String rpc = plugin(port, "option='rpc_run' package='com.velradex.runner' class='PluginRunnerTest$Echo' method='hi'",
					"<smsg><params><param name='who'>agent</param></params></smsg>");
			// Echo has to answer with the method name sent, hi, to show the call went through the
			// agent.
			assertTrue(rpc, rpc.contains("<param name='greeting'><![CDATA[hi agent]]></param>"));
			String compiled = plugin(port, "option='compile' uid='" + calc + "'", "<smsg/>");
			assertTrue(compiled, compiled.equals("<smsg><item uid='" + calc + "' status='S'/></smsg>"));
			String run = plugin(port, "option='exec' jmodule='" + calc + "' jmethod='total'", "<smsg><params/></smsg>");
			assertTrue(run, run.contains("<param name='total' type='static'><![CDATA[15]]></param>"));
			// an agent that does not answer: the request was forwarded, not run here
			try (ServerSocket free = new ServerSocket(0)) {
				// Taking the port of a socket that is then closed leaves a port with nothing
				// listening on it.
				agent.port = Integer.toString(free.getLocalPort());
			}
			String down = plugin(port, "option='compile' uid='" + calc + "'", "<smsg/>");
			// The request went to the unreachable agent instead of running locally, so it fails
			// with this code.
			assertTrue(down, down.startsWith("<smsg errorcode='702'"));
		} finally {
			// Restored even when an assertion fails, so other tests run locally.
			reg.server.settings.agent.enabled = false;
			reg.server.settings.agent.servers.remove(agent);
		}
	}
}
