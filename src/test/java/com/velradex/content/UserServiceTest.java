/*
 * Tests the user service end to end over the socket, sending every request with the user request
 * code. `start` builds a registry from the schema and starts a GreenMail server. It then adds an
 * extra form field with its own `phone` column and inserts one tenant, its root group, two duties,
 * an admin user and that user's duty links, before starting and listening. All tests share this
 * server, database and mailbox, so mail and rows from one test stay visible to the others. `ask`
 * sends a request as a named user, and `attr` and `mailTo` pull values back out of answers and
 * received mail.
 */
package com.velradex.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.velradex.net.RequestHandler;
import com.velradex.rpc.TestRegistry;
import com.velradex.util.NumberParser;

/**
 * UserService through the socket and RequestHandler (request code 2, no HTTP session): tenants,
 * groups, users, duties, usage, desktop and features, with mail to a GreenMail server on loopback.
 */
public class UserServiceTest {

	/**
	 * Fixed ids of the fixture rows inserted in `start`: `T1` is the tenant whose id goes into
	 * every fixture row's `mts`, `ROOT` is its top group, `ADMINS` and `EVERYONE` are duties, and
	 * `ADMIN` is the user `admin1`.
	 */
	static final String T1 = "0000000a-00000001";
	static final String ROOT = "0000000c-00000001";
	static final String ADMINS = "0000000d-00000001";
	static final String EVERYONE = "0000000d-00000002";
	static final String ADMIN = "0000000b-00000001";
	// predefined duties (dutytype 'A') serve every tenant; EveryOne is kept in another one
	static final String DEFAULT_TENANT = "0122483f-0155fb46";

	/**
	 * Set once in `start` and shared by every test; `port` is the value returned by
	 * `reg.listen()`, and every `ask` connects to it.
	 */
	private static TestRegistry reg;
	private static int port;
	private static GreenMail mail;

	/**
	 * The form file and all SQL are applied before `reg.start`, so the server starts with the
	 * `phone` column and the extra field already present; `createUser` sends `phone='555'` and the
	 * tests read it back from that column.
	 */
	@BeforeClass
	public static void start() throws Exception {
		reg = TestRegistry.create("/schema/igcbase.sql");
		mail = reg.startMail();
		// one extra form field, kept in a column of its own
		Files.write(new File(reg.appRoot, "config/extra_userform.xml").toPath(),
				"<form><item name='phone' displayname='Phone' fieldname='phone' optional='T' type='text'/></form>".getBytes(StandardCharsets.UTF_8));
		sql("ALTER TABLE igcusers ADD phone VARCHAR(50)",
				"INSERT INTO igcmts (mtu, mtname, mdate, pstatus) VALUES ('" + T1 + "', 'tenant1', 0, 1)",
				"INSERT INTO igcdepts (gid, pid, dname, dtype, active, node, mdate, mts) VALUES ('" + ROOT + "', NULL, 'RootGroup', 'C', 1, 'NODE@" + ROOT + "', 0, '" + T1 + "')",
				"INSERT INTO igcduty (sid, dname, pstatus, dutytype, node, mts) VALUES ('" + ADMINS + "', 'Admins', 1, 'A', '', '" + T1 + "'), ('" + EVERYONE + "', 'EveryOne', 1, 'A', '', '" + DEFAULT_TENANT + "')",
				"INSERT INTO igcusers (iuid, gid, userid, uname, upasswd, email, active, node, mdate, mts) VALUES ('" + ADMIN + "', '" + ROOT + "', 'admin1', 'Admin', '"
						+ NumberParser.hashHex(NumberParser.toBytes("secret")) + "', 'admin1@localhost', 1, 'NODE@" + ROOT + "@" + ADMIN + "', 0, '" + T1 + "')",
				"INSERT INTO igcuserduty (iuid, sid, mts) VALUES ('" + ADMIN + "', '" + ADMINS + "', '" + T1 + "'), ('" + ADMIN + "', '" + EVERYONE + "', '" + T1 + "')");
		// The server is started under a test licence; some tests later replace entries in
		// `reg.server.licenseProps` and put them back in `finally`.
		reg.start(TestRegistry.licence("99991231"));
		port = reg.listen();
	}

	/**
	 * Both fields are null-checked because `start` may have failed before assigning them; the mail
	 * server is stopped before the registry is dropped.
	 */
	@AfterClass
	public static void stop() throws Exception {
		if (mail != null)
			mail.stop();
		if (reg != null)
			reg.drop();
	}

	/**
	 * Runs the statements in order on one connection; the first one that fails throws, and the
	 * ones after it are not run.
	 */
	static void sql(String... statements) throws Exception {
		try (Connection c = reg.connect(); Statement st = c.createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
	}

	/**
	 * Returns the raw answer string; `user` names the caller, and `doc1` carries the address or
	 * action while `doc2` carries the payload.
	 */
	static String ask(String user, String doc1, String doc2) throws Exception {
		return TestRegistry.request(port, RequestHandler.REQUEST_USER, user, doc1, doc2);
	}

	/**
	 * Finds the first attribute written as a space, the name, and a single-quoted value; for
	 * example `attr("<item uid='abc' name='x'/>", "uid")` gives `abc`. The assertion uses the
	 * whole answer as its message, so an error answer shows up when the test fails.
	 */
	static String attr(String xml, String name) {
		Matcher m = Pattern.compile(" " + name + "='([^']*)'").matcher(xml);
		assertTrue(xml, m.find());
		return m.group(1);
	}

	/** Creates a user through the socket as admin1; returns the answer. */
	static String createUser(String id, String gid, String password, String auths) throws Exception {
		// An empty `sid` makes this a create, while sending a user's own id as `sid` changes that
		// user instead. The id, email and password are placed into attributes unescaped, so they
		// must contain no quote. `auths` is inserted as child elements, for example `<auth
		// sid='…'/>`.
		return ask("admin1", "<smsg><item address='/user/" + id + "'/></smsg>", "<smsg><user sid='' id='" + id + "' name='" + id
				+ " name' password='" + password + "' email='" + id + "@localhost' gid='" + gid + "' phone='555'>" + auths + "</user></smsg>");
	}

	/**
	 * Walks all messages received so far and keeps the last one whose first recipient matches, so
	 * a second mail to the same address wins; returns null when none matches.
	 */
	static MimeMessage mailTo(String address) throws Exception {
		MimeMessage found = null;
		for (MimeMessage m : mail.getReceivedMessages())
			if (m.getAllRecipients()[0].toString().equals(address))
				found = m;
		return found;
	}

	@Test
	public void tenantsAreCreatedListedRenamedAndRetired() throws Exception {
		// Creating a tenant answers with an empty `smsg`, and extra attributes such as `a1` are
		// stored and later come back in the list.
		assertEquals("<smsg></smsg>", ask("admin1", "<smsg><item address='/tenants/tenant2' action='create' a1='x'/></smsg>", "<smsg/>"));
		String mtu = reg.one("SELECT mtu FROM igcmts WHERE mtname='tenant2'");
		assertNotNull(mtu);
		// Creating a tenant also seeds it with a root group, a `Connections` row and a
		// `ReportStyle.xml` under `sysconfig/tenant2`.
		assertEquals("RootGroup", reg.one("SELECT dname FROM igcdepts WHERE mts=? AND pid IS NULL", mtu));
		assertEquals("Connections", reg.one("SELECT cname FROM igcms WHERE mts=? AND mctype=1", mtu));
		assertTrue(new File(reg.appRoot, "sysconfig/tenant2/ReportStyle.xml").exists());
		// a tenant name is taken once
		assertTrue(ask("admin1", "<smsg><item address='/tenants/tenant2' action='create'/></smsg>", "<smsg/>").contains("errorcode='900'"));

		// The keyword `TENANT2` still finds `tenant2`, while `tenant1` is filtered out of the same
		// list.
		String list = ask("admin1", "<smsg><item address='/tenants' action='get' keyword='TENANT2'/></smsg>", "<smsg/>");
		assertTrue(list, list.contains("<tenant uid='" + mtu + "' name='tenant2' pstatus='1' a1='x'"));
		assertFalse(list, list.contains("tenant1"));

		// `rename`, `delete`, `activate` and `erase` take the tenant id from `mts` in the second
		// document, not from the address.
		ask("admin1", "<smsg><item address='/tenants' action='rename'/></smsg>", "<smsg><item mts='" + mtu + "' name='tenant3' a1='y' a2=''/></smsg>");
		assertEquals("tenant3", reg.one("SELECT mtname FROM igcmts WHERE mtu=?", mtu));
		ask("admin1", "<smsg><item address='/tenants' action='delete'/></smsg>", "<smsg><item mts='" + mtu + "'/></smsg>");
		// The status moves 1 → 0 on delete, back to 1 on activate and to 2 on erase; even after
		// erase the row remains, only marked 2.
		assertEquals("0", reg.one("SELECT pstatus FROM igcmts WHERE mtu=?", mtu));
		ask("admin1", "<smsg><item address='/tenants' action='activate'/></smsg>", "<smsg><item mts='" + mtu + "'/></smsg>");
		assertEquals("1", reg.one("SELECT pstatus FROM igcmts WHERE mtu=?", mtu));
		ask("admin1", "<smsg><item address='/tenants' action='erase'/></smsg>", "<smsg><item mts='" + mtu + "'/></smsg>");
		assertEquals("2", reg.one("SELECT pstatus FROM igcmts WHERE mtu=?", mtu));
	}

	@Test
	public void groupsAreCreatedChangedGivenMailAndPrivilegesAndRemoved() throws Exception {
		// The new group's id comes back as `uid`. Its `node` is the parent's node plus `@` and its
		// own id, and a duty row of type `G` shares that same id.
		String created = ask("admin1", "<smsg><item address='/usergroup/Sales' action='create' pid='" + ROOT + "' description='d'/></smsg>",
				"<smsg><item><usergroup/></item></smsg>");
		String gid = attr(created, "uid");
		assertEquals("NODE@" + ROOT + "@" + gid, reg.one("SELECT node FROM igcdepts WHERE gid=?", gid));
		assertEquals("G", reg.one("SELECT dutytype FROM igcduty WHERE sid=?", gid));
		// one name under one parent
		assertTrue(ask("admin1", "<smsg><item address='/usergroup/Sales' action='create' pid='" + ROOT + "'/></smsg>",
				"<smsg><item><usergroup/></item></smsg>").contains("errorcode='900'"));

		// The group's new name comes from the address, while `groupid` and `description` come from
		// the item's attributes.
		ask("admin1", "<smsg><item address='/usergroup/Sales2' action='update' gid='" + gid + "' description='d2' groupid='S2'/></smsg>", "<smsg/>");
		String tree = ask("admin1", "<smsg><item address='/usergroup' action='get'/></smsg>", "<smsg/>");
		assertTrue(tree, tree.contains("gid='" + gid + "' name='Sales2'") && tree.contains("groupid='S2'"));

		// Privileges are written from the second document and read back with the group's `gid`
		// added to each entry.
		ask("admin1", "<smsg><item address='/usergroup' action='updatePrivilege' gid='" + gid + "'/></smsg>",
				"<smsg><Privilege privilege='P1' lacc='3' cacc='4'/></smsg>");
		assertEquals("<smsg><Privilege privilege='P1' gid='" + gid + "' lacc='3' cacc='4'/></smsg>",
				ask("admin1", "<smsg><item address='/usergroup' action='privilege' gid='" + gid + "'/></smsg>", "<smsg/>"));

		String template = "<email><user_register><title>Welcome to Sales</title><message type='text'>Hi {USERNAME}</message></user_register></email>";
		// a group template is stored, replaced and read back
		ask("admin1", "<smsg><item address='/usergroup' action='updateemail' gid='" + gid + "'/></smsg>", "<email/>");
		assertEquals("<smsg></smsg>", ask("admin1", "<smsg><item address='/usergroup' action='updateemail' gid='" + gid + "'/></smsg>", template));
		assertEquals(template, ask("admin1", "<smsg><item address='/usergroup' action='getemail' gid='" + gid + "'/></smsg>", "<smsg/>"));
		ask("admin1", "<smsg><item address='/usergroup' action='deleteemail' gid='" + gid + "'/></smsg>", "<smsg/>");
		// After `deleteemail`, `getemail` answers with a document containing `<user_update>`,
		// which the stored template did not contain.
		assertTrue(ask("admin1", "<smsg><item address='/usergroup' action='getemail' gid='" + gid + "'/></smsg>", "<smsg/>").contains("<user_update>"));

		String items = "<smsg><usergroup gid='" + gid + "'/></smsg>";
		// `delete` sets `active` to 2, `activate` sets it back to 1, and `erase` removes the row.
		ask("admin1", "<smsg><item address='/usergroup' action='delete'/></smsg>", items);
		assertEquals("2", reg.one("SELECT active FROM igcdepts WHERE gid=?", gid));
		ask("admin1", "<smsg><item address='/usergroup' action='activate'/></smsg>", items);
		assertEquals("1", reg.one("SELECT active FROM igcdepts WHERE gid=?", gid));
		assertEquals("<smsg></smsg>", ask("admin1", "<smsg><item address='/usergroup' action='erase'/></smsg>", items));
		assertNull(reg.one("SELECT gid FROM igcdepts WHERE gid=?", gid));
		// a group that is gone removes nothing
		assertTrue(ask("admin1", "<smsg><item address='/usergroup' action='delete'/></smsg>", items).contains("errorcode='900'"));
		assertEquals("1", reg.one("SELECT active FROM igcusers WHERE iuid=?", ADMIN));
		assertTrue(ask("admin1", "<smsg><item address='/usergroup' action='nosuch'/></smsg>", "<smsg/>").contains("errorcode='201'"));
	}

	@Test
	public void aUserIsCreatedChangedLoggedInAndRemoved() throws Exception {
		// Creating `bob` stores the form field `phone` and mails an account message that contains
		// the password.
		String uid = attr(createUser("bob", ROOT, "pw1", "<auth sid='" + EVERYONE + "'/>"), "uid");
		assertEquals("bob name", reg.one("SELECT uname FROM igcusers WHERE iuid=?", uid));
		assertEquals("555", reg.one("SELECT phone FROM igcusers WHERE iuid=?", uid));
		assertTrue(mail.waitForIncomingEmail(10000, 1));
		MimeMessage created = mailTo("bob@localhost");
		assertEquals("Your account bob", created.getSubject());
		assertTrue(((String) created.getContent()).contains("Password: pw1"));
		// a login id is taken once in a tenant
		assertTrue(createUser("bob", ROOT, "pw9", "").contains("errorcode='305'"));

		// login against igcusers; the context is cached under the lower-cased name
		UserContext ctx = ContentService.lookupUser(reg.server, "BOB", null);
		// The context carries the user's own login id as a role next to `EveryOne`, and that is
		// not enough for `isAdmin`.
		assertEquals(uid, ctx.userId);
		assertTrue(ctx.hasRole("bob") && ctx.hasRole("EveryOne") && !ctx.isAdmin());
		assertSame(ctx, ContentService.lookupUser(reg.server, "Bob", null));
		assertTrue(ctx.login("bob", "pw1"));
		assertFalse(ctx.login("bob", "pw2"));

		// changed without a new password: the old one stays
		String changed = ask("admin1", "<smsg><item address='/user/bob'/></smsg>", "<smsg><user sid='" + uid
				+ "' id='bob' name='Bobby' email='bob@localhost' gid='" + ROOT + "'>\n  <auth sid='" + uid + "'/>\n</user></smsg>");
		assertFalse(changed, changed.contains("errorcode"));
		assertEquals("Bobby", reg.one("SELECT uname FROM igcusers WHERE iuid=?", uid));
		assertEquals(EVERYONE, reg.one("SELECT sid FROM igcuserduty WHERE iuid=? AND sid=?", uid, EVERYONE));
		assertEquals("0", reg.one("SELECT COUNT(*) FROM igcuserduty WHERE iuid=? AND sid IS NULL", uid));
		assertTrue(ctx.login("bob", "pw1"));

		// Deleting by `sid` removes both the user row and the duty row under the user's id; the
		// cached context no longer logs in with the old password.
		assertEquals("<smsg></smsg>", ask("admin1", "<smsg><item address='/user/bob' updatemode='delete'/></smsg>", "<smsg><user sid='" + uid + "'/></smsg>"));
		assertNull(reg.one("SELECT iuid FROM igcusers WHERE iuid=?", uid));
		assertNull(reg.one("SELECT sid FROM igcduty WHERE sid=?", uid));
		assertFalse(ctx.login("bob", "pw1"));
		// Deleting at the address `/user/admin` is refused with 301.
		assertTrue(ask("admin1", "<smsg><item address='/user/admin' updatemode='delete'/></smsg>", "<smsg><user sid='x'/></smsg>").contains("errorcode='301'"));
	}

	@Test
	public void userInfoOptionsAnswerWithoutASession() throws Exception {
		String uid = attr(createUser("dave", ROOT, "pw1", ""), "uid");
		String info = "<smsg><item address='/user/dave'/></smsg>";

		// `logininfo` is asked by `dave` himself, with no admin rights involved.
		String login = ask("dave", info, "<smsg><info option='logininfo'/></smsg>");
		assertTrue(login, login.contains("uid='" + uid + "' id='dave' name='dave name'") && login.contains("l3='L3'"));

		// A wrong old password answers 900 and leaves the password unchanged; the right one sets
		// `pw2`, which a freshly loaded context accepts.
		assertTrue(ask("dave", info, "<smsg><info option='changepassword' oldpassword='bad' password='pw2'/></smsg>").contains("errorcode='900'"));
		ask("dave", info, "<smsg><info option='changepassword' oldpassword='pw1' password='pw2'/></smsg>");
		assertTrue(UserContext.load(reg.server, "dave").login("dave", "pw2"));

		// reset mails a new password and stores it
		ask("admin1", info, "<smsg><info option='resetpassword' sid='" + uid + "'/></smsg>");
		assertTrue(mail.waitForIncomingEmail(10000, 2));
		String body = (String) mailTo("dave@localhost").getContent();
		// The new password is whatever follows the first `": "` in the mail body; for example
		// `Password: abc` gives `abc`. The wait asks for at least two mails because the create
		// mail is already in the mailbox.
		String password = body.substring(body.indexOf(": ") + 2).trim();
		assertTrue(body, UserContext.load(reg.server, "dave").login("dave", password));

		// `get` finds the user both by the group id and by the user's own id.
		assertTrue(ask("admin1", info, "<smsg><info option='get' gid='" + ROOT + "'/></smsg>").contains("id='dave'"));
		assertTrue(ask("admin1", info, "<smsg><info option='get' sid='" + uid + "'/></smsg>").contains("id='dave'"));

		String detail = ask("admin1", info, "<smsg><info option='detail' uid='" + uid + "'/></smsg>");
		// The detail shows the extra `phone` field, a `d` entry for the user's own duty and a
		// default template.
		assertTrue(detail, detail.contains("id='dave'") && detail.contains("phone='555'") && detail.contains("<d  sid='" + uid + "' name='dave'")
				&& detail.contains("<tmpl><template name=\"default\"></template>"));
		String gi = ask("dave", info, "<smsg><info option='_gi_' uid='" + uid + "'/></smsg>");
		// `_gi_` combines the user detail with the desktop document, which is still empty here.
		assertTrue(gi, gi.contains("<userdetail><smsg><item sid='" + uid + "'") && gi.contains("<desktopinfo><smsg></smsg></desktopinfo>"));

		// `_gu_` takes its settings from child elements; the time zone ends up in `igcusers.dtz`.
		ask("dave", info, "<smsg><info option='_gu_' uid='" + uid + "'><dtz>Europe/Berlin</dtz><dfrm>yyyy-MM-dd</dfrm></info></smsg>");
		assertEquals("Europe/Berlin", reg.one("SELECT dtz FROM igcusers WHERE iuid=?", uid));

		// The option `update` with `name='Workspace'` writes the value into the user's `pid`.
		assertEquals("<smsg></smsg>", ask("dave", info, "<smsg><info option='update' name='Workspace' value='" + uid + "'/></smsg>"));
		assertEquals(uid, reg.one("SELECT pid FROM igcusers WHERE iuid=?", uid));

		// `dave` may not change his own status (900); `admin1` can, and status 0 is stored in
		// `active`.
		assertTrue(ask("dave", info, "<smsg><info option='changestatus' uid='" + uid + "' status='0'/></smsg>").contains("errorcode='900'"));
		ask("admin1", info, "<smsg><info option='changestatus' uid='" + uid + "' status='0'/></smsg>");
		assertEquals("0", reg.one("SELECT active FROM igcusers WHERE iuid=?", uid));
	}

	@Test
	public void aDutyIsCreatedGrantedAndDeleted() throws Exception {
		String auth = "<smsg><item address='/Auth'/></smsg>";
		// Creating a duty answers with an empty `smsg`. A name that is already used answers 900,
		// including the predefined `Admins`, and created duties are listed with `dutytype='C'`.
		assertEquals("<smsg></smsg>", ask("admin1", auth, "<smsg><info option='create' name='Auditors' description='a'/></smsg>"));
		String sid = reg.one("SELECT sid FROM igcduty WHERE dname='Auditors'");
		// one name once
		assertTrue(ask("admin1", auth, "<smsg><info option='create' name='Auditors'/></smsg>").contains("errorcode='900'"));
		assertTrue(ask("admin1", auth, "<smsg><info option='create' name='Admins'/></smsg>").contains("errorcode='900'"));
		assertTrue(ask("admin1", auth, "<smsg><info option='select'/></smsg>").contains("sid='" + sid + "' name='Auditors' dutytype='C'"));

		String uid = attr(createUser("erin", ROOT, "pw1", "<auth sid='" + sid + "'/>"), "uid");
		// Asking `get` with a duty's `sid` lists the users holding that duty. `erin`'s own
		// `select` shows only her duties, not `Admins`.
		assertTrue(ask("admin1", "<smsg><item address='/user'/></smsg>", "<smsg><info option='get' sid='" + sid + "'/></smsg>").contains("sid='" + uid + "'"));
		String own = ask("erin", auth, "<smsg><info option='select'/></smsg>");
		assertTrue(own, own.contains("name='Auditors'") && !own.contains("name='Admins'"));

		// predefined duties stay
		assertTrue(ask("admin1", auth, "<smsg><info option='delete' sid='" + ADMINS + "'/></smsg>").contains("errorcode='900'"));
		assertEquals("Admins", reg.one("SELECT dname FROM igcduty WHERE sid=?", ADMINS));
		ask("admin1", auth, "<smsg><info option='delete' sid='" + sid + "'/></smsg>");
		assertNull(reg.one("SELECT sid FROM igcuserduty WHERE sid=?", sid));
		assertNull(reg.one("SELECT sid FROM igcduty WHERE sid=?", sid));
	}

	@Test
	public void usageDesktopFeaturesAndFormAnswer() throws Exception {
		// The usage row is inserted directly; with `usagetype` `A` it is listed as `PreDefined`.
		sql("INSERT INTO igcctl (sid, dname, pstatus, usagetype) VALUES ('0000000e-00000001', 'Export', 1, 'A')");
		assertTrue(ask("admin1", "<smsg><item address='/Usage'/></smsg>", "<smsg><info option='select'/></smsg>")
				.contains("sid='0000000e-00000001' name='Export' usagetype='A' status='1' type='PreDefined'"));

		// The desktop document is stored as sent and comes back inside `desktopinfo`.
		ask("admin1", "<smsg><item address='/Desktop'/></smsg>", "<desk layout='2'/>");
		String gi = ask("admin1", "<smsg><item address='/user'/></smsg>", "<smsg><info option='_gi_'/></smsg>");
		assertTrue(gi, gi.contains("<desktopinfo><desk layout='2'/></desktopinfo>"));

		String json = new String(Files.readAllBytes(new File(reg.appRoot, "config/features.json").toPath()), StandardCharsets.UTF_8);
		String get = ask("admin1", "<smsg><item address='/Features'/></smsg>", "<smsg><info option='get'/></smsg>");
		// The answer carries `features.json` as Base64 inside CDATA. The regex strips everything
		// up to `CDATA[` and from `]]` on; for example `<x><![CDATA[abc]]></x>` leaves `abc`.
		assertEquals(json, new String(Base64.getDecoder().decode(get.replaceAll(".*CDATA\\[|\\]\\].*", "")), StandardCharsets.UTF_8));
		// a duty without a feature document gets an empty one
		assertEquals("<smsg><item></item></smsg>", ask("admin1", "<smsg><item address='/Features' sid='" + ADMINS + "'/></smsg>", "<smsg><info option='content'/></smsg>"));
		assertTrue(new File(reg.appRoot, "sysconfig/tenant1/feature/" + ADMINS + ".xml").exists());
		// the detail shows the menus the user's duties mark as shown
		Files.write(new File(reg.appRoot, "sysconfig/tenant1/feature/" + ADMINS + ".xml").toPath(),
				"<item><features><f clspath='report' show='T'/></features></item>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(reg.appRoot, "config/features.json").toPath(),
				"{\"menus\": [{\"name\": \"Report\", \"cls\": \"report\"}, {\"name\": \"Admin\", \"cls\": \"admin\"}]}".getBytes(StandardCharsets.UTF_8));
		UserService.features = null;
		try {
			String detail = ask("admin1", "<smsg><item address='/user'/></smsg>", "<smsg><info option='detail'/></smsg>");
			// `report` is marked shown in the `Admins` feature file, so it gets `hide='F'`;
			// `admin` is not listed there, so it gets `hide='T'`.
			assertTrue(detail, detail.contains("<f><f cls='report' clspath='report' hide='F'/><f cls='admin' clspath='admin' hide='T'/></f>"));
		} finally {
			UserService.features = null;
		}

		String form = ask("admin1", "<smsg><item address='/userform'/></smsg>", "<smsg/>");
		// The answer is the extra form from `start`, wrapped in an item named `UserRegisterForm`.
		assertEquals("<smsg><item uid='/UserRegisterForm' name='UserRegisterForm' type='form'><item name='phone' displayname='Phone' fieldname='phone' optional='T' type='text'></item></item></smsg>", form);
	}

	@Test
	public void theLicenceCapsUsersAndAGroupTemplateIsMailed() throws Exception {
		// The group template uses `{USERID}`, so `frank`'s mail subject becomes `Welcome frank`.
		String gid = attr(ask("admin1", "<smsg><item address='/usergroup/Support' action='create' pid='" + ROOT + "'/></smsg>",
				"<smsg><item><usergroup/></item></smsg>"), "uid");
		ask("admin1", "<smsg><item address='/usergroup' action='updateemail' gid='" + gid + "'/></smsg>",
				"<email><user_register><title>Welcome {USERID}</title><message type='text'>Support</message></user_register></email>");
		createUser("frank", gid, "pw1", "");
		assertTrue(mail.waitForIncomingEmail(10000, 1));
		assertEquals("Welcome frank", mailTo("frank@localhost").getSubject());

		// With the limit set to the current user count of `T1`, one more user is refused with 800;
		// raising the limit by one lets `gina` in. The limit is set back to "0" in `finally`.
		int users = Integer.parseInt(reg.one("SELECT COUNT(*) FROM igcusers WHERE mts=?", T1));
		reg.server.licenseProps.put("CLIENT-USER-LIMIT", Integer.toString(users));
		try {
			assertTrue(createUser("gina", gid, "pw1", "").contains("errorcode='800'"));
			reg.server.licenseProps.put("CLIENT-USER-LIMIT", Integer.toString(users + 1));
			assertFalse(createUser("gina", gid, "pw1", "").contains("errorcode"));
		} finally {
			reg.server.licenseProps.put("CLIENT-USER-LIMIT", "0");
		}
		// a non-admin creates no tenant
		assertTrue(ask("frank", "<smsg><item address='/tenants/t9' action='create'/></smsg>", "<smsg/>").contains("errorcode='308'"));
	}
}
