package com.velradex.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Calendar;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.velradex.metaobject.MetaObject;
import com.velradex.net.RequestHandler;

/**
 * Schedules registered by request (RequestHandler.REQUEST_SCHEDULE), run by the scheduler of run
 * mode 1 with an email configuration (mail to a GreenMail server on loopback): the report runs,
 * its result is kept and opened by the mailed link, and the mail is logged.
 */
public class ScheduleTest {

	private static TestRegistry reg;
	private static int port;
	private static GreenMail mail;
	private static SchedulerThread scheduler;

	@BeforeClass
	public static void start() throws Exception {
		reg = TestRegistry.create("/schema/igcbase.sql");
		mail = reg.startMail();
		reg.addUser("tenant1", "alice");
		reg.start(TestRegistry.licence("99991231"));
		port = reg.listen();
		// as Running() starts it in run mode 1 when email is enabled; it checks every 30 s
		scheduler = new SchedulerThread(reg.server, reg.server.appRoot);
		scheduler.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		scheduler.interrupt();
		mail.stop();
		reg.drop();
	}

	static String ask(int code, String doc1, String doc2) throws Exception {
		return TestRegistry.request(port, code, "alice", doc1, doc2);
	}

	static MimeMessage mailTo(String address) throws Exception {
		for (MimeMessage m : mail.getReceivedMessages())
			if (m.getAllRecipients()[0].toString().equals(address))
				return m;
		return null;
	}

	static void sql(String... statements) throws Exception {
		try (Connection c = reg.connect(); Statement st = c.createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
	}

	/** Saves an object under /WS1 and returns its uid. */
	static String save(String name, String type, String body) throws Exception {
		return ask(RequestHandler.REQUEST_SAVE, "<smsg><item address='/WS1/" + name + "' name='" + name + "' type='" + type + "'/></smsg>",
				"<smsg><item name='" + name + "' type='" + type + "'>" + body + "</item></smsg>").replaceAll("(?s).*uid='([^']*)'.*", "$1");
	}

	/** Registers a schedule of the user's that runs the report once, two seconds from now; returns its sid. */
	static String schedule(String user, String report, String pstatus) throws Exception {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.SECOND, 2);
		String answer = TestRegistry.request(port, RequestHandler.REQUEST_SCHEDULE, user, "<smsg><item rid='" + report + "' sheet='0' name='sales' sctype='C1' pstatus='" + pstatus
				+ "' hour='" + at.get(Calendar.HOUR_OF_DAY) + "' minute='" + at.get(Calendar.MINUTE) + "' seconds='" + at.get(Calendar.SECOND)
				+ "'><message>weekly sales</message></item></smsg>", "<smsg/>");
		assertTrue(answer, answer.contains("pstatus='" + pstatus + "'"));
		return answer.replaceAll("(?s).*sid='([^']*)'.*", "$1");
	}

	@Test
	public void aDueScheduleRunsItsReportAndMailsTheLinkToItsResult() throws Exception {
		// a report of the amounts by region over a table of the registry database
		sql("CREATE TABLE sales (region VARCHAR(20), amount INT)", "INSERT INTO sales VALUES ('East', 10), ('West', 7), ('East', 5)");
		ask(RequestHandler.REQUEST_SAVE, "<smsg><item address='/WS1' name='WS1' type='Workspace'/></smsg>", "<smsg><item name='WS1' type='Workspace'/></smsg>");
		String table = save("SalesT", "Table", "<columns><column name='region' datatype='VARCHAR'/><column name='amount' datatype='INT'/></columns>");
		String model = save("SalesM", "DataModel", "<objinfo pool='IGCBASE'/><tables><table uid='" + table
				+ "' name='sales' tablename='sales' alias='t1' path='/WS1/SalesT'/></tables><joins/>");
		String report = save("SalesReport", "Report", "<objinfo cube='" + save("SalesCube", "Cube", "<objinfo model='" + model + "'/>")
				+ "'/><Pivot><Sheet name='s1'><Pivot><RowDimensions><item uid='r1' id='r1' name='region' type='11' tables='" + table
				+ "' columns='region'/></RowDimensions><Measures><item uid='m1' id='m1' name='amount' type='11' tables='" + table
				+ "' columns='amount' aggregation='SUM'/></Measures></Pivot></Sheet></Pivot>");
		String grid = ask(RequestHandler.REQUEST_REPORT, "<smsg><item uid='" + report + "' sheet='0'/></smsg>", "<smsg/>");
		assertTrue(grid, grid.contains("East%^;15"));

		// in the same check, a paused schedule sends nothing, and one of a report that is gone
		// mails the link to its error
		sql("INSERT INTO igcusers (iuid, userid, uname, upasswd, email, active, mdate, mts) VALUES ('0000000b-00000002', 'bob', 'Bob', '', 'bob@localhost', 1, 0, '0000000a-00000001')");
		schedule("alice", report, "P");
		String lost = schedule("bob", "0000ffff-00000001", "A");
		String sid = schedule("alice", report, "A");
		assertTrue(mail.waitForIncomingEmail(45000, 2));
		assertFalse(mail.waitForIncomingEmail(3000, 3));
		long[] l = MetaObject.parseHexId(lost);
		assertEquals("report not found: 0000ffff-00000001", reg.one("SELECT message FROM igcsj WHERE sid1=? AND sid2=? AND pstatus='F'", l[0], l[1]));
		MimeMessage sent = mailTo("user@localhost");
		String body = (String) sent.getContent();
		String link = URLDecoder.decode(body.substring(body.indexOf(": ") + 2).trim(), "UTF-8");

		// the link names the result instance, recorded with the job
		String options = ask(RequestHandler.REQUEST_CONTENT, "<smsg><info option='sch_res'/></smsg>", "<smsg><item><slink>" + link + "</slink></item></smsg>");
		assertTrue(options, options.contains("<opt_3><![CDATA[weekly sales]]>"));
		String inst = options.replaceAll("(?s).*<opt_1><!\\[CDATA\\[([^\\]]*)\\]\\]>.*", "$1");
		long[] s = MetaObject.parseHexId(sid);
		assertEquals(inst, reg.one("SELECT executeid FROM igcsj WHERE sid1=? AND sid2=? AND pstatus='C'", s[0], s[1]));
		assertEquals(report, reg.one("SELECT mid FROM igcinstl WHERE iid=? AND iuid='0000000b-00000001'", inst));
		// the direct run and the scheduled one are in the report job log
		assertEquals("2", reg.one("SELECT COUNT(*) FROM igcrptlogs WHERE iuid=? AND pstatus=1", report));
		// the instance answers the stored grid: the report does not run again
		sql("DROP TABLE sales");
		assertEquals(grid, ask(RequestHandler.REQUEST_REPORT, "<smsg><item inst='" + inst + "'/></smsg>", "<smsg/>"));

		String stat = ask(RequestHandler.REQUEST_CONTENT, "<smsg><info option='mail_stat'/></smsg>", "<smsg><item/></smsg>");
		assertTrue(stat, stat.contains("email='user@localhost'") && stat.contains("mstat='S'")
				&& stat.contains("<subject><![CDATA[" + sent.getSubject() + "]]>"));
		String mailSid = stat.replaceAll("(?s).*<mail sid='([^']*)'.*", "$1");
		String content = ask(RequestHandler.REQUEST_CONTENT, "<smsg><info option='mail_content'/></smsg>", "<smsg><item sid='" + mailSid + "'/></smsg>");
		assertTrue(content, content.contains("<content><![CDATA[" + body.trim() + "]]>"));
	}
}
