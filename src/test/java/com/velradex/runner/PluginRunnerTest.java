package com.velradex.runner;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velradex.content.AgentConfig;
import com.velradex.metaobject.MetaObject;
import com.velradex.net.RequestHandler;
import com.velradex.plugin.ControllerBase;
import com.velradex.rpc.TestRegistry;

public class PluginRunnerTest {

	private static final String MTS = "0000000a-00000001", USER = "0000000b-00000001";
	private static final String WS = "6b220000-00000001", PKG = "6b220000-00000002", CALC = "6b220000-00000003",
			BROKEN = "6b220000-00000004";
	private static TestRegistry reg;
	private static int port, agentPort;

	/** What rpc_run runs: a class on the server's class path. */
	public static class Echo extends ControllerBase {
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
		agentPort = reg.listen();
		reg.start(TestRegistry.licence("99991231"));
		port = reg.listen();
		try (Connection c = reg.connect(); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE pl_data (code VARCHAR(10), name VARCHAR(30), amount INT)");
			st.execute("INSERT INTO pl_data VALUES ('A', 'Apple', 3), ('B', 'Banana', 5), ('C', NULL, 7)");
		}
		// saving through REQUEST_SAVE does not work yet: the rows are written as it would write them
		put(WS, WS, MetaObject.TYPE_WORKSPACE, "Public", null);
		put(PKG, WS, MetaObject.TYPE_FOLDER, "pkg", null);
		put(CALC, PKG, MetaObject.TYPE_JAVA_PACKAGE, "Calc", CALC_ITEM);
		put(BROKEN, PKG, MetaObject.TYPE_JAVA_PACKAGE, "Broken", "<item name='Broken' type='JavaPackage'>"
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

	/** An igcms row and, for a plug-in, its content in igcmcc (base64 of the item in 1000-char pieces). */
	private static void put(String uid, String pid, int type, String name, String item) throws Exception {
		String node = uid.equals(WS) ? "NODE@" + WS : uid.equals(PKG) ? "NODE@" + WS + "@" + PKG : "NODE@" + WS + "@" + PKG + "@" + uid;
		try (Connection c = reg.connect()) {
			PreparedStatement ps = c.prepareStatement("INSERT INTO igcms (iuid, pid, mctype, cname, mdate, pstatus, node, "
					+ "description, memo, sid, mid, revise, mrevise, mts, objinfo) VALUES (?, ?, ?, ?, 0, 1, ?, '', '', ?, ?, 0, 0, ?, '')");
			Object[] values = { uid, pid, type, name, node, USER, USER, MTS };
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.execute();
			String b64 = item == null ? "" : Base64.getEncoder().encodeToString(item.getBytes(StandardCharsets.UTF_8));
			ps = c.prepareStatement("INSERT INTO igcmcc (iuid, seq, mdate, content, revise, sid, mctype, mts) VALUES (?, ?, 0, ?, 0, ?, ?, ?)");
			for (int i = 0, seq = 0; i < b64.length(); i += 1000, seq++) {
				values = new Object[] { uid, seq, b64.substring(i, Math.min(b64.length(), i + 1000)), USER, type, MTS };
				for (int j = 0; j < values.length; j++)
					ps.setObject(j + 1, values[j]);
				ps.execute();
			}
		}
	}

	@AfterClass
	public static void dropRegistry() throws Exception {
		reg.drop();
	}

	private static String plugin(int toPort, String item, String doc2) throws Exception {
		return TestRegistry.request(toPort, RequestHandler.REQUEST_PLUGIN, "alice", "<smsg><item " + item + "/></smsg>", doc2);
	}

	@Test
	public void sourceIsGeneratedCompiledAndRun() throws Exception {
		// source is generated from the item in doc2, as the editor holds it; compile from the stored one
		String source = plugin(port, "option='source' uid='" + CALC + "'", "<smsg>" + CALC_ITEM + "</smsg>");
		assertTrue(source, source.contains("package pkg;") && source.contains("public class Calc extends ControllerBase")
				&& source.contains("import java.math.BigDecimal;") && source.contains("__psql_0.append(\"UPDATE pl_data\\n\");"));
		String compiled = plugin(port, "option='compile' uid='" + CALC + "'", "<smsg/>");
		assertTrue(compiled, compiled.equals("<smsg><item uid='" + CALC + "' status='S'/></smsg>"));
		String run = plugin(port, "option='exec' jmodule='" + CALC + "' jmethod='total'",
				"<smsg><params><param name='x'>1</param></params></smsg>");
		assertTrue(run, run.contains("<param name='total' type='static'><![CDATA[15]]></param>")
				&& run.contains("<param name='x' type='static'><![CDATA[1]]></param>"));
		try (Connection c = reg.connect(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT name FROM pl_data WHERE code = 'C'")) {
			assertTrue(rs.next() && "Cherry".equals(rs.getString(1)));
		}
		String fails = plugin(port, "option='exec' jmodule='" + CALC + "' jmethod='fails'", "<smsg><params/></smsg>");
		assertTrue(fails, fails.startsWith("<smsg errorcode='900'") && fails.contains("no_such_table"));
		String rpc = plugin(port, "option='rpc_run' package='com.velradex.runner' class='PluginRunnerTest$Echo' method='hello'",
				"<smsg><params><param name='who'>bob</param></params></smsg>");
		assertTrue(rpc, rpc.contains("<param name='greeting'><![CDATA[hello bob]]></param>"));
	}

	@Test
	public void compileErrorIsAnswered() throws Exception {
		String answer = plugin(port, "option='compile' uid='" + BROKEN + "'", "<smsg/>");
		assertTrue(answer, answer.startsWith("<smsg><item uid='" + BROKEN + "' status='E'><errormessage>")
				&& answer.contains("putt"));
	}

	@Test
	public void runSqlAndGridResult() throws Exception {
		String sql = "<smsg><event><options><execute_sql dsource='IGCBASE' rmode='%s'>SELECT code, amount FROM pl_data ORDER BY code"
				+ "</execute_sql></options><params><oparams><param name='code'/><param name='amount'/></oparams></params></event></smsg>";
		String map = plugin(port, "option='run_sql'", String.format(sql, "map"));
		assertTrue(map, map.equals("<smsg><item><output><param name='code'><![CDATA[A;B;C]]></param>"
				+ "<param name='amount'><![CDATA[3;5;7]]></param></output></item></smsg>"));
		String list = plugin(port, "option='run_sql'", String.format(sql, "list"));
		String id = list.replaceAll("<smsg><item resultid='([^']+)'></item></smsg>", "$1");
		assertTrue(list, !id.equals(list));
		String grid = plugin(port, "option='gridresult' resultid='" + id + "'",
				"<smsg><wgt><appl><f_columns><c kname='code' name='Code'/><c kname='amount' name='Amount'/></f_columns></appl></wgt></smsg>");
		assertTrue(grid, grid.contains("rowcount='4' columncount='2'")
				&& grid.contains("<row index='0' header='T'><cell column='0'>Code</cell><cell column='1'>Amount</cell></row>")
				&& grid.contains("<row index='3'><cell column='0'>C</cell><cell column='1'>7</cell></row>"));
		String none = plugin(port, "option='run_sql'", "<smsg/>");
		assertTrue(none, none.startsWith("<smsg errorcode='900'"));
	}

	@Test
	public void execRpcRunAndCompileGoToTheAgent() throws Exception {
		AgentConfig agent = new AgentConfig(null);
		agent.host = "127.0.0.1";
		agent.port = Integer.toString(agentPort);
		reg.server.settings.agent.servers.add(0, agent);
		reg.server.settings.agent.enabled = true;
		try {
			String rpc = plugin(port, "option='rpc_run' package='com.velradex.runner' class='PluginRunnerTest$Echo' method='hi'",
					"<smsg><params><param name='who'>agent</param></params></smsg>");
			assertTrue(rpc, rpc.contains("<param name='greeting'><![CDATA[hi agent]]></param>"));
			String compiled = plugin(port, "option='compile' uid='" + CALC + "'", "<smsg/>");
			assertTrue(compiled, compiled.equals("<smsg><item uid='" + CALC + "' status='S'/></smsg>"));
			String run = plugin(port, "option='exec' jmodule='" + CALC + "' jmethod='total'", "<smsg><params/></smsg>");
			assertTrue(run, run.contains("<param name='total' type='static'><![CDATA[15]]></param>"));
			// an agent that does not answer: the request was forwarded, not run here
			try (ServerSocket free = new ServerSocket(0)) {
				agent.port = Integer.toString(free.getLocalPort());
			}
			String down = plugin(port, "option='compile' uid='" + CALC + "'", "<smsg/>");
			assertTrue(down, down.startsWith("<smsg errorcode='702'"));
		} finally {
			reg.server.settings.agent.enabled = false;
			reg.server.settings.agent.servers.remove(agent);
		}
	}
}
