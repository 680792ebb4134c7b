/*
 * Drives content requests end to end: setup builds a registry database from the schema and inserts
 * duties, a department and users with their duty rows. It starts a local HTTP server with /contact
 * and /post, appends its contact address to config/config.igc, then starts the registry and
 * listens on a socket. Tests save items through request code 4 (save), send options through
 * request code 1 (ask) and assert on the XML answers and on database rows. All tests share one
 * database, so each saves under its own top address (/T1, /D1, /T3, /S1, /J1, /U1) to keep their
 * items apart.
 */
package com.velradex.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.velradex.net.RequestHandler;
import com.velradex.rpc.TestRegistry;

/**
 * ContentRequestHandler.processRequest through a real socket and RequestHandler (request code 1),
 * one test per group of options, on items saved through request code 4.
 */
public class ContentRequestTest {

	/**
	 * Only alice's duty row is inserted in this class; bob, carol and dave get both user and duty
	 * rows below.
	 */
	private static final String ALICE = "0000000b-00000001"; // Admins
	private static final String BOB = "0000000b-00000002"; // LocalAdmin, group G1
	private static final String CAROL = "0000000b-00000003"; // a user with the duty Viewers
	/**
	 * VIEWERS is a duty of type 'C' given to carol, while GROUP_DUTY is of type 'G' and carries
	 * the node path of department G1. Rights granted to GROUP_DUTY are therefore the ones bob, as
	 * LocalAdmin of G1, is expected to see.
	 */
	private static final String VIEWERS = "0000000c-00000004";
	private static final String GROUP_DUTY = "0000000c-00000003";

	/**
	 * Static state shared by every test: the registry, the mts value written into each inserted
	 * row, the socket port, the local web server and what it received.
	 */
	private static TestRegistry reg;
	private static String mts;
	private static int port;
	private static HttpServer web;
	/**
	 * Each /post body, URL-decoded, followed by " cookie=" and the Cookie header, so one test can
	 * compare the whole list with a single string.
	 */
	private static final List<String> posted = new ArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		// Setup order matters: the schema first, then the rows, then the web server, whose port
		// goes into the configuration before reg.start, so the contact address is in the file when
		// the registry starts.
		reg = TestRegistry.create("/schema/igcbase.sql");
		// The mts returned for the tenant is reused in every inserted row's mts column.
		mts = reg.addUser("tenant1", "alice");
		sql("INSERT INTO igcduty (sid, dname, pstatus, dutytype, mdate, mts) VALUES ('0000000c-00000001','Admins',1,'A',0,?)", mts);
		sql("INSERT INTO igcduty (sid, dname, pstatus, dutytype, mdate, mts) VALUES ('0000000c-00000002','LocalAdmin',1,'A',0,?)", mts);
		// The group duty's node equals department G1's node.
		sql("INSERT INTO igcduty (sid, dname, pstatus, dutytype, mdate, node, mts) VALUES (?,'G1',1,'G',0,'NODE@0000000d-00000001@',?)", GROUP_DUTY, mts);
		sql("INSERT INTO igcduty (sid, dname, pstatus, dutytype, mdate, mts) VALUES (?,'Viewers',1,'C',0,?)", VIEWERS, mts);
		sql("INSERT INTO igcdepts (gid, dname, active, node, mts) VALUES ('0000000d-00000001','G1',1,'NODE@0000000d-00000001@',?)", mts);
		sql("INSERT INTO igcusers (iuid, gid, userid, uname, upasswd, email, active, mdate, mts) VALUES (?,'0000000d-00000001','bob','Bob','','bob@localhost',1,0,?)", BOB, mts);
		sql("INSERT INTO igcusers (iuid, gid, userid, uname, upasswd, email, active, mdate, mts) VALUES (?,NULL,'carol','Carol','','carol@localhost',1,0,?)", CAROL, mts);
		// dave is inactive (active 0) and has no duty; mailAndSocialOptions checks that he is left
		// out of the recipient list.
		sql("INSERT INTO igcusers (iuid, gid, userid, uname, upasswd, email, active, mdate, mts) VALUES ('0000000b-00000004',NULL,'dave','Dave','','dave@localhost',0,0,?)", mts);
		sql("INSERT INTO igcuserduty (iuid, sid, mts) VALUES (?,'0000000c-00000001',?)", ALICE, mts);
		sql("INSERT INTO igcuserduty (iuid, sid, mts) VALUES (?,'0000000c-00000002',?)", BOB, mts);
		sql("INSERT INTO igcuserduty (iuid, sid, mts) VALUES (?,?,?)", CAROL, VIEWERS, mts);

		// a local web server stands in for the contact-us page and the web post target
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The contact page holds two forms. Only the one with id contact is expected in the
		// getcontactus answer, and its label for='email' is expected to become the email field's
		// value.
		web.createContext("/contact", exchange -> {
			byte[] page = ("<html><body><form action='/search'><input name='q'/></form>"
					+ "<form id='contact' action='/post'><label for='email'>Your mail</label>"
					+ "<input name='email' type='text' value=''/><select name='topic'><option value='s'>Sales</option></select>"
					+ "</form></body></html>").getBytes(StandardCharsets.UTF_8);
			// The cookie sid=abc is expected back in the cookie attribute of the getcontactus
			// answer.
			exchange.getResponseHeaders().add("Set-Cookie", "sid=abc");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		// The target of webpost. It records the decoded body and the cookie the request carried.
		web.createContext("/post", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				posted.add(URLDecoder.decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), "UTF-8")
						+ " cookie=" + exchange.getRequestHeaders().getFirst("Cookie"));
			}
			// A length of -1 tells the JDK HttpServer that no response body follows.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		web.start();
		// the contact-us address is the main page "contactus" of the configuration
		File config = new File(reg.appRoot, "config/config.igc");
		String json = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).trim();
		// Drops the last character of the trimmed JSON (its closing brace), then appends an
		// applications object and closes the outer object again. For example, {"a":1} becomes
		// {"a":1, "applications": {...} }.
		json = json.substring(0, json.length() - 1) + ", \"applications\": { \"mainpage\": { \"contactus\": \"http://127.0.0.1:"
				+ web.getAddress().getPort() + "/contact\" } } }";
		Files.write(config.toPath(), json.getBytes(StandardCharsets.UTF_8));

		// listen returns the socket port that every request of every test is sent to.
		reg.start(TestRegistry.licence("99991231"));
		port = reg.listen();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The null check keeps cleanup working when setup failed before the server was created.
		if (web != null)
			web.stop(0);
		reg.drop();
	}

	/**
	 * Opens a new connection per statement and binds each argument by position from 1. An argument
	 * of null binds SQL NULL, as in carol's gid column.
	 */
	private static void sql(String statement, Object... args) throws Exception {
		try (Connection c = reg.connect(); PreparedStatement ps = c.prepareStatement(statement)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ps.execute();
		}
	}

	/** A content request: option and info attributes, the info's body, the items of doc2. */
	private static String ask(String user, String option, String info, String infoBody, String items) throws Exception {
		// doc1 is <smsg><info option='...' info>infoBody</info></smsg>, where info is raw
		// attribute text placed after option, and doc2 wraps items in <smsg>. For example,
		// ask("alice", "lock", "detail='set'", "", item) sends <info option='lock'
		// detail='set'></info>.
		return TestRegistry.request(port, RequestHandler.REQUEST_CONTENT, user,
				"<smsg><info option='" + option + "' " + info + ">" + infoBody + "</info></smsg>", "<smsg>" + items + "</smsg>");
	}

	/** Saves an item at the address through request code 4; returns its uid. */
	private static String save(String address, String type, String more, String content) throws Exception {
		// The item name is the last address segment: "/T1/F1/R1" gives "R1". Every save is sent as
		// alice.
		String name = address.substring(address.lastIndexOf('/') + 1);
		String answer = TestRegistry.request(port, RequestHandler.REQUEST_SAVE, "alice",
				"<smsg><item address='" + address + "' name='" + name + "' type='" + type + "' " + more + "/></smsg>", content);
		// The answer must echo the saved address as nodepath before its uid is taken.
		assertTrue(answer, answer.contains("nodepath='" + address + "'"));
		return uid(answer);
	}

	private static String uid(String answer) {
		// Takes the first uid attribute of the answer and fails the test when there is none.
		Matcher m = Pattern.compile("uid='([^']*)'").matcher(answer);
		assertTrue(answer, m.find());
		return m.group(1);
	}

	private static int count(String text, String part) {
		// A limit of -1 keeps trailing empty pieces, so an occurrence at the very end is counted.
		// For example, "a,b," split on "," gives 3 pieces, so the count is 2.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	private static String b64(String text) {
		// Base64 of the UTF-8 bytes, used for the mail log columns and for the slink of sch_res.
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void contentTreeOptionsBrowseAndEditTheSavedItems() throws Exception {
		// Builds the tree /T1 holding F1 and F2, with report R1 in F1. Later steps move and copy
		// within this tree, so the order of the assertions matters.
		String ws = save("/T1", "Workspace", "", "<smsg><item/></smsg>");
		String f1 = save("/T1/F1", "Folder", "", "<smsg><item/></smsg>");
		String r1 = save("/T1/F1/R1", "Report", "description='first'", "<smsg><item><body>x</body></item></smsg>");
		String f2 = save("/T1/F2", "Folder", "", "<smsg><item/></smsg>");

		String recent = ask("alice", "recentcontent", "", "<item uid='" + ws + "'/>", "<item/>");
		// recentcontent nests the workspace's report inside the workspace item.
		assertTrue(recent, recent.contains("<item uid='" + ws + "' name='T1' type='Workspace' nodepath='/T1'><item name='R1' uid='" + r1 + "'"));
		// An unknown uid answers an empty message, not an error.
		assertEquals("<smsg></smsg>", ask("alice", "recentcontent", "", "<item uid='0000ffff-0000ffff'/>", "<item/>"));
		String search = ask("alice", "search", "name='r1' pid='" + ws + "'", "", "<item/>");
		assertTrue(search, search.contains("uid='" + r1 + "'") && search.contains("description='first'"));
		search = ask("alice", "search", "name='zz'", "", "<item/>");
		// A search with no match answers an empty result element.
		assertEquals("<smsg><result></result></smsg>", search);

		String translate = ask("alice", "translate", "", "", "<item address='/T1/F1/R1'/><item uid='" + f2 + "'/>");
		assertTrue(translate, translate.contains("uid='" + r1 + "'") && translate.contains("uid='" + f2 + "'"));
		// post='create' makes translate create the missing folder under pid instead of failing.
		String created = ask("alice", "translate", "", "", "<item address='/T1/F3' name='F3' type='Folder' pid='" + ws + "' post='create'/>");
		assertTrue(created, created.contains("name='F3'") && created.contains("nodepath='/T1/F3'"));
		String missing = ask("alice", "translate", "", "", "<item address='/T1/none'/>");
		// An address that does not resolve answers errorcode 900 with the lookup's message.
		assertTrue(missing, missing.startsWith("<smsg errorcode='900'") && missing.contains("MetaItem is not exist"));

		assertTrue(ask("alice", "nodecontent", "", "", "<item address='/T1/F1/R1'/>").contains("uid='" + r1 + "'"));
		String multi = ask("alice", "multicontent", "", "", "<item uid='" + r1 + "'/><item uid='0000ffff-0000ffff'/>");
		// One item per requested uid, in order: R1 with its body, then an item with errorcode 300
		// for the unknown uid.
		assertTrue(multi, multi.contains("<body>x</body></item><item errorcode='300'/>"));
		String parent = ask("alice", "parentcontent", "", "", "<item uid='" + r1 + "' parenttype='Workspace' read='F'/>");
		// parentcontent walks up from R1 to the nearest ancestor of the requested parenttype, here
		// the workspace.
		assertTrue(parent, parent.startsWith("<smsg><item name='T1' uid='" + ws + "'"));

		// relations: rid is the downward link, uid the upward one
		sql("INSERT INTO igcrelation (iuid, uid, rid, mdate, mts) VALUES (?,?,?,0,?)", f2, r1, ws, mts);
		// The relation row links R1 upward to F2 (iuid F2, uid R1), so the upward query lists F2
		// and the downward one does not.
		assertTrue(ask("alice", "relations", "isdown='F'", "", "<item uid='" + r1 + "'/>").contains("<item name='F2' uid='" + f2 + "'"));
		assertFalse(ask("alice", "relations", "isdown='T'", "", "<item uid='" + r1 + "'/>").contains(f2));

		// lock: another user sees the lock until its holder closes it
		assertEquals("<smsg></smsg>", ask("alice", "lock", "detail='set'", "", "<item uid='" + r1 + "'/>"));
		// Another user's check shows the lock with its holder's userid until the holder closes it.
		assertTrue(ask("bob", "lock", "detail='check'", "", "<item uid='" + r1 + "'/>").contains("<Lock uid='" + r1 + "' userid='alice'"));
		ask("alice", "lock", "detail='close'", "", "<item uid='" + r1 + "'/>");
		assertEquals("<smsg></smsg>", ask("bob", "lock", "detail='check'", "", "<item uid='" + r1 + "'/>"));

		// The trid answer carries a trid attribute; renaming it to uid lets uid() extract it.
		String trid = uid(ask("alice", "trid", "act='b'", "", "<item/>").replace("trid=", "uid="));
		sql("UPDATE igcms SET trid=? WHERE iuid=?", trid, r1);
		ask("alice", "trid", "act='c' trid='" + trid + "'", "", "<item/>");
		// Closing with act='c' clears the trid on the item that carried it.
		assertEquals(null, reg.one("SELECT trid FROM igcms WHERE iuid=?", r1));
		// A new id has two groups of eight hex digits joined by a dash.
		assertTrue(ask("alice", "newid", "", "", "<item/>").matches("<smsg><item uid='[0-9a-f]{8}-[0-9a-f]{8}'/></smsg>"));

		String detail = ask("alice", "reportdetail", "", "", "<item uid='" + f1 + "'><item uid='" + r1 + "'/></item>");
		assertTrue(detail, detail.contains("<Report uid='" + r1 + "' type='Report' name='R1' nodepath='/T1/F1/R1'>"));

		// A cache row of server srv1 with its file under cache/. clear_cache for srv1 is expected
		// to set pstatus to 2 and delete the file.
		sql("INSERT INTO igccache (fid, checksum, pstatus, sid, mts) VALUES ('cf1','c',1,'srv1',?)", mts);
		File cached = new File(reg.appRoot, "cache/cf1");
		Files.write(cached.toPath(), new byte[1]);
		ask("alice", "clear_cache", "", "", "<item uid='srv1'/>");
		assertEquals("2", reg.one("SELECT pstatus FROM igccache WHERE fid='cf1'"));
		assertFalse(cached.exists());

		// copy and move only into folders
		String notFolder = ask("alice", "copy", "target='/T1/F1/R1'", "", "<item uid='" + f2 + "'/>");
		// Copying into a report is refused.
		assertTrue(notFolder, notFolder.contains("Target must be folder"));
		assertEquals("<smsg></smsg>", ask("alice", "copy", "target='/T1/F2'", "", "<item uid='" + r1 + "'/>"));
		String copy = ask("alice", "nodecontent", "", "", "<item address='/T1/F2/R1'/>");
		// The copy gets a new uid, and the original stays at its old address.
		assertTrue(copy, copy.contains("name='R1'") && !copy.contains(r1));
		assertTrue(ask("alice", "nodecontent", "", "", "<item address='/T1/F1/R1'/>").contains("uid='" + r1 + "'"));
		assertEquals("<smsg></smsg>", ask("alice", "move", "target='/T1/F2'", "", "<item uid='" + f1 + "'/>"));
		// Moving F1 into F2 rewrites the node path of its descendants too: R1's path gains F2
		// between the workspace and F1.
		assertEquals("NODE@" + ws + "@" + f2 + "@" + f1 + "@" + r1, reg.one("SELECT node FROM igcms WHERE iuid=? AND pstatus=1", r1));
		assertTrue(ask("alice", "nodecontent", "", "", "<item address='/T1/F2/F1/R1'/>").contains("uid='" + r1 + "'"));
		// a folder's parent folder is the one above it; no folder goes into itself
		assertTrue(ask("alice", "parentcontent", "", "", "<item uid='" + f1 + "' parenttype='Folder' read='F'/>").startsWith("<smsg><item name='F2' uid='" + f2 + "'"));
		// Copying F2 into F1, which now sits inside F2, is refused.
		assertTrue(ask("alice", "copy", "target='/T1/F2/F1'", "", "<item uid='" + f2 + "'/>").contains("Target folder is inside the source"));
		// the old address, resolved before the move, is free again
		assertTrue(ask("alice", "nodecontent", "", "", "<item address='/T1/F1/R1'/>").contains("errorcode="));
		// Saving /T1/F1 again succeeds because the move freed that address.
		save("/T1/F1", "Folder", "", "<smsg><item/></smsg>");
		// a failure while moving answers one error with the failure's message
		sql("UPDATE igcms SET node=NULL WHERE iuid=?", f2);
		// With F2's node cleared, the move fails. The answer must be a single error whose message
		// is not itself an escaped smsg.
		String failed = ask("alice", "move", "target='/T1/F3'", "", "<item uid='" + f2 + "'/>");
		assertTrue(failed, failed.startsWith("<smsg errorcode='900' errormsg='") && !failed.contains("&lt;smsg"));
	}

	@Test
	public void listsShowWhatTheUsersDutiesGrant() throws Exception {
		// Three reports under /D1/F. Viewers may read RA only, the group duty may write RB, and RC
		// has no grant.
		String ws = save("/D1", "Workspace", "", "<smsg><item/></smsg>");
		save("/D1/F", "Folder", "", "<smsg><item/></smsg>");
		String ra = save("/D1/F/RA", "Report", "", "<smsg><item/></smsg>");
		String rb = save("/D1/F/RB", "Report", "", "<smsg><item/></smsg>");
		String rc = save("/D1/F/RC", "Report", "", "<smsg><item/></smsg>");
		sql("INSERT INTO igcobjectauth (sid, iuid, writable, c_manage, mts) VALUES (?,?,'F','F',?)", VIEWERS, ra, mts);
		sql("INSERT INTO igcobjectauth (sid, iuid, writable, c_manage, mts) VALUES (?,?,'T','F',?)", GROUP_DUTY, rb, mts);

		// admin: everything; LocalAdmin: what duties of its group hold; a user: what its duties hold
		String[][] seen = { { "alice", ra, rb, rc }, { "bob", rb }, { "carol", ra } };
		// Each row is a user followed by the reports that user should see. Each of the three
		// answers is checked for all three reports, both for presence and for absence.
		for (String[] expect : seen) {
			String user = expect[0];
			String search = ask(user, "search", "name='r' pid='" + ws + "'", "", "<item/>");
			String workspace = ask(user, "workspaceitem", "", "", "<item refid='" + ra + "' type='Report'/>");
			String recent = ask(user, "recentcontent", "", "<item uid='" + ws + "'/>", "<item/>");
			for (String answer : new String[] { search, workspace, recent }) {
				for (String r : new String[] { ra, rb, rc }) {
					boolean granted = java.util.Arrays.asList(expect).contains(r);
					assertEquals(user + " " + r + ": " + answer, granted, answer.contains("uid='" + r + "'"));
				}
			}
		}
		// The writable and manage flags come from the igcobjectauth row of the granting duty.
		assertTrue(ask("carol", "search", "name='ra'", "", "<item/>").contains("writable='F'"));
		assertTrue(ask("bob", "search", "name='rb'", "", "<item/>").contains("writable='T' manage='F'"));

		// favourites through the LocalAdmin and user branches
		ask("bob", "recent", "mode='register'", "", "<item uid='" + rb + "'/>");
		assertTrue(ask("bob", "recent", "", "", "<item/>").contains("uid='" + rb + "' pid="));
		ask("carol", "addfavorites", "", "", "<item uid='" + rc + "'/>");
		// carol adds RC first, but she has no grant on it, so the answer lists only RA.
		String favourites = ask("carol", "addfavorites", "", "", "<item uid='" + ra + "'/>");
		assertTrue(favourites, favourites.contains("uid='" + ra + "'") && !favourites.contains(rc));

		String badRef = ask("alice", "workspaceitem", "", "", "<item refid='/D1/none' type='Report'/>");
		// A refid that does not resolve answers errorcode 321.
		assertTrue(badRef, badRef.startsWith("<smsg errorcode='321'"));
	}

	@Test
	public void trashFavouritesAndTemporaryItems() throws Exception {
		save("/T3", "Workspace", "", "<smsg><item/></smsg>");
		String r = save("/T3/R", "Report", "", "<smsg><item/></smsg>");

		assertEquals("<smsg></smsg>", ask("alice", "recent", "mode='register'", "", "<item uid='" + r + "'/>"));
		assertTrue(ask("alice", "recent", "", "", "<item/>").contains("uid='" + r + "' pid="));
		// The favourites answer marks the item with fatype 'F'. bookmarks below holds both fatype
		// 'H' and fatype 'F' entries.
		assertTrue(ask("alice", "addfavorites", "", "", "<item uid='" + r + "'/>").contains("fatype='F'"));
		// Adding a favourite once lists it exactly once.
		assertEquals(1, count(ask("alice", "favorites", "", "", "<item/>"), "uid='" + r + "'"));
		String bookmarks = ask("alice", "bookmarks", "", "", "<item/>");
		assertTrue(bookmarks, bookmarks.contains("fatype='H'") && bookmarks.contains("fatype='F'"));

		// deleted (request code 5) into the trash bin, recovered, deleted and removed
		TestRegistry.request(port, RequestHandler.REQUEST_DELETE, "alice", "<smsg><item uid='" + r + "'/></smsg>", "<smsg><item/></smsg>");
		// A deleted item appears in the trash bin and counts as temporary until it is recovered.
		assertTrue(ask("alice", "trashbin", "", "", "<item/>").contains("uid='" + r + "'"));
		assertTrue(ask("alice", "checktemporary", "", "", "<item uid='" + r + "'/>").contains("havetemporary='T'"));
		assertEquals("<smsg><item uid='" + r + "' success='T'/></smsg>", ask("alice", "recover_trash", "", "", "<item uid='" + r + "'/>"));
		assertFalse(ask("alice", "trashbin", "", "", "<item/>").contains(r));
		assertEquals("<smsg></smsg>", ask("alice", "checktemporary", "", "", "<item uid='" + r + "'/>"));
		// A second recover finds nothing in the trash and answers success='F'.
		assertEquals("<smsg><item uid='" + r + "' success='F'/></smsg>", ask("alice", "recover_trash", "", "", "<item uid='" + r + "'/>"));
		// The item is deleted again, so remove_trash has something to remove.
		TestRegistry.request(port, RequestHandler.REQUEST_DELETE, "alice", "<smsg><item uid='" + r + "'/></smsg>", "<smsg><item/></smsg>");
		assertEquals("<smsg><item uid='" + r + "' success='T'/></smsg>", ask("alice", "remove_trash", "", "", "<item uid='" + r + "'/>"));
		// After removal, no row with pstatus 3 and no trash-bin row remain.
		assertEquals("0", reg.one("SELECT COUNT(*) FROM igcms WHERE iuid=? AND pstatus=3", r));
		assertEquals("0", reg.one("SELECT COUNT(*) FROM igctrashbin WHERE pid=?", r));

		// an autosaved item is temporary until removed
		String t = uid(TestRegistry.request(port, RequestHandler.REQUEST_SAVE, "alice",
				"<smsg><item address='/T3/Draft' name='Draft' type='Report' autosave='T'/></smsg>", "<smsg><item/></smsg>"));
		// An item saved with autosave='T' is temporary, and removetemporary deletes its row
		// entirely.
		assertTrue(ask("alice", "checktemporary", "", "", "<item uid='" + t + "'/>").contains("havetemporary='T'"));
		assertEquals("<smsg></smsg>", ask("alice", "removetemporary", "", "", "<item uid='" + t + "'/>"));
		assertEquals("0", reg.one("SELECT COUNT(*) FROM igcms WHERE iuid=?", t));
	}

	@Test
	public void mailAndSocialOptions() throws Exception {
		// Only active users appear in the recipient list: Bob is listed and dave is not.
		String list = ask("alice", "recepient_list", "", "", "<item/>");
		assertTrue(list, list.contains("<User username='Bob' email='bob@localhost'/>") && !list.contains("dave"));

		// A mail sent by bob to user@localhost; content, title and orig_title are stored as
		// Base64.
		sql("INSERT INTO igcdlog (iuid, userid, mid, eid, rcpt, cname, mctype, content, pstatus, seq, mdate, title, orig_title, message, "
				+ "orig_message, userseq, allrcpt, mts) VALUES (?,'bob','m0','e1','user@localhost','R',12,?,1,0,1,?,?,'msg','msg',0,'user@localhost',?)",
				BOB, b64("<item name='x'/>"), b64("Hi"), b64("A long mail title"), mts);
		String inbox = ask("alice", "emailhistory", "", "", "<item/>");
		// The mail name is orig_title cut to 15 characters: "A long mail title" becomes "A long
		// mail tit". The title attribute comes from title.
		assertTrue(inbox, inbox.contains("<InBox name='InBox' type='mailbox'><Mail name='A long mail tit' eid='e1' title='Hi' type='email'/></InBox>"));
		assertTrue(ask("bob", "emailhistory", "", "", "<item/>").contains("<SentBox name='SentBox' type='mailbox'><Mail name='A long mail tit'"));
		String mail = ask("alice", "emailcontent", "", "", "<item uid='e1'/>");
		assertTrue(mail, mail.contains("<Recipient><![CDATA[user@localhost]]></Recipient>") && mail.contains("<ItemInfo><item name='x'/></ItemInfo>"));
		String byEid = ask("alice", "translate", "", "", "<item eid='e1'/>");
		// translate by eid answers the mail's id, with the sender as pid.
		assertTrue(byEid, byEid.startsWith("<smsg><item name='R' uid='e1' pid='" + BOB + "'"));

		String r = save("/S1", "Workspace", "", "<smsg><item/></smsg>");
		assertEquals("<smsg></smsg>", ask("alice", "socialcontent", "", "<Info><Title>Hello</Title><Content>World</Content>"
				+ "<ExportContent><smsg><item name='R' type='Report'/></smsg></ExportContent></Info>", "<item uid='" + r + "'/>"));
		String social = ask("bob", "socialhistory", "", "", "<item uid='" + r + "'/>");
		assertTrue(social, social.contains("<Message userid='Test User'") && social.contains("<Title>Hello</Title><Content>World</Content>"));

		// Two mails. m1 is from alice with status S, cdate and mdate 2, and compressed content. m2
		// is from bob with status F, cdate and mdate 1, and empty content.
		sql("INSERT INTO igcsm (iuid, sid, seq, cdate, mdate, email, msgtype, mstat, sndem, snder, subj, cnts) VALUES (?,'m1',0,2,2,'user@localhost','M','S','a@x','alice','first',?)",
				ALICE, ContentService.encodeCompressed("<p>one</p>"));
		sql("INSERT INTO igcsm (iuid, sid, seq, cdate, mdate, email, msgtype, mstat, sndem, snder, subj, cnts) VALUES (?,'m2',0,1,1,'bob@localhost','M','F','b@x','bob','second','')",
				BOB);
		String all = ask("alice", "mail_stat", "", "", "<item/>");
		// Without a filter, alice's list has m1 before m2.
		assertTrue(all, all.indexOf("sid='m1'") > 0 && all.indexOf("sid='m1'") < all.indexOf("sid='m2'"));
		// The stat='F' filter leaves out m1, whose status is S.
		assertFalse(ask("alice", "mail_stat", "", "", "<item stat='F'/>").contains("m1"));
		String own = ask("bob", "mail_stat", "", "", "<item/>");
		// bob's list holds only his own mail.
		assertTrue(own, own.contains("sid='m2'") && !own.contains("m1"));
		String thread = ask("alice", "mail_content", "", "", "<item sid='m1'/>");
		assertTrue(thread, thread.contains("<subject><![CDATA[first]]></subject><content><![CDATA[<p>one</p>]]></content>"));
		// bob gets an empty answer for alice's m1.
		assertEquals("<smsg></smsg>", ask("bob", "mail_content", "", "", "<item sid='m1'/>"));
		// m2 has empty content, so its answer ends after the subject, with no content element.
		assertTrue(ask("bob", "mail_content", "", "", "<item sid='m2'/>").endsWith("<subject><![CDATA[second]]></subject></mail></smsg>"));

		// The slink is Base64 of "a|b"; each piece split on | becomes opt_0, opt_1 and so on.
		// Without a slink, the answer is empty.
		assertEquals("<smsg><item><opt_0><![CDATA[a]]></opt_0><opt_1><![CDATA[b]]></opt_1></item></smsg>",
				ask("alice", "sch_res", "", "", "<item><slink>" + b64("a|b") + "</slink></item>"));
		assertEquals("<smsg></smsg>", ask("alice", "sch_res", "", "", "<item/>"));
	}

	@Test
	public void helpConfigurationAndResources() throws Exception {
		// Saving the same uid and language twice replaces the entry, so the list shows one help
		// item with the newer title.
		assertEquals("<smsg></smsg>", ask("alice", "savehelpcontent", "", "", "<item uid='h1' lang='en'><item><Title>Help one</Title></item></item>"));
		ask("alice", "savehelpcontent", "", "", "<item uid='h1' lang='en'><item><Title>Help two</Title></item></item>");
		assertEquals("<smsg><HelpContent><Help uid='h1' lang='en' title='Help two'/></HelpContent></smsg>", ask("alice", "helplist", "", "", "<item/>"));

		// the configuration files are read as shipped or as changed in the app root
		assertEquals("<smsg></smsg>", ask("alice", "mobileconfig", "", "", "<item/>"));
		// The configuration file is read as shipped until it is written to the app root.
		assertEquals("<smsg></smsg>", ask("alice", "recentnews", "", "", "<item/>"));
		// The newlines of the written dashboard file do not appear in the answer.
		Files.write(new File(reg.appRoot, "config/dashboard.xml").toPath(), "<smsg>\n<menu name='m'/>\n</smsg>\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("<smsg><menu name='m'/></smsg>", ask("alice", "dashboardconfig", "", "", "<item/>"));

		// The resource rows are grouped into one Locale element per LC_TYPE.
		sql("INSERT INTO igclc (LC_TYPE, LC_NAME, LC_DESC) VALUES ('en_US','ok','OK'),('ko_KR','ok','Hwa')");
		assertEquals("<smsg><Locale locale='en_US'><loc name='ok'><![CDATA[OK]]></loc></Locale><Locale locale='ko_KR'><loc name='ok'><![CDATA[Hwa]]></loc></Locale></smsg>",
				ask("alice", "resources", "", "", "<item/>"));
		String timezone = ask("alice", "timezone", "", "", "<item/>");
		assertTrue(timezone, timezone.matches("<smsg><timezone>.+</timezone><app_tmpl>.*<template name='default' type='app_tmpl'/>.*</app_tmpl><themes>.*</themes></smsg>"));
		assertTrue(ask("alice", "jasper", "", "", "<item/>").contains("<template name='report' type='jasper'/>"));
		// A template file placed in template/office is listed with its extension.
		Files.write(new File(reg.appRoot, "template/office/slides.pptx").toPath(), new byte[1]);
		String office = ask("alice", "office_files", "", "", "<item/>");
		assertTrue(office, office.contains("<template name='report.xlsx' ext='xlsx'/>") && office.contains("<template name='slides.pptx' ext='pptx'/>"));

		// The byte order mark and the # line are skipped. "Region, Area" becomes the alias Region
		// with the value Area, and the ../ path in aliasnames adds nothing.
		Files.write(new File(reg.appRoot, "aliasmap/names.txt").toPath(), "\uFEFF# names\nRegion, Area\n".getBytes(StandardCharsets.UTF_8));
		String aliases = ask("alice", "aliaslist", "", "", "<item/>");
		assertTrue(aliases, aliases.contains("<Alias name='default.txt'/>") && aliases.contains("<Alias name='names.txt'/>"));
		assertEquals("<smsg><alias name='Region'><![CDATA[Area]]></alias></smsg>", ask("alice", "aliasnames", "", "", "<item filenames='names.txt;../config/config.igc'/>"));

		new File(reg.appRoot, "plugins").mkdirs();
		Files.write(new File(reg.appRoot, "plugins/p1.jar").toPath(), new byte[1]);
		// Only p1.jar is in plugins, so the list has one entry.
		assertEquals("<smsg><plugins name='p1.jar'/></smsg>", ask("alice", "plugins", "detail='pl'", "", "<item/>"));
		// A plugin name with ../ is refused with errorcode 501.
		assertTrue(ask("alice", "plugins", "detail='p2' pname='../config/config.igc'", "", "<item/>").contains("errorcode='501' errormsg='Invalid plugin name'"));

		assertTrue(ask("alice", "dblist", "", "", "<item/>").contains("<dbtype name='mariadb'><desc>"));
		// Only the city row whose parent is KR matches, and each column's value ends with ';'.
		sql("INSERT INTO igcgeo (loctype, loccode, ploc, sloc, lat, lng) VALUES ('city','SEL','KR','Seoul','37.5','127.0'),('city','NYC','US','New York','40.7','-74.0')");
		String geo = ask("alice", "geomap", "", "", "<item code='city' pcode='KR'/>");
		assertEquals("<smsg><MapData code='city' pcode='KR'><LOCCODE><![CDATA[SEL;]]></LOCCODE><SLOC><![CDATA[Seoul;]]></SLOC><PLOC><![CDATA[KR;]]></PLOC>"
				+ "<LAT><![CDATA[37.5;]]></LAT><LNG><![CDATA[127.0;]]></LNG></MapData></smsg>", geo);

		// Each capture group becomes a field numbered from 0. A sample that does not match gives
		// empty results.
		assertEquals("<smsg><results><fields><field seq='0'><![CDATA[12]]></field><field seq='1'><![CDATA[ab]]></field></fields></results></smsg>",
				ask("alice", "regex", "mrtype='regex'", "<params><param name='rowregex'>(\\d+)-(\\w+)</param><param name='rowsample'>12-ab</param></params>", "<item/>"));
		assertEquals("<smsg><results></results></smsg>", ask("alice", "regex", "mrtype='regex'",
				"<params><param name='rowregex'>(\\d+)</param><param name='rowsample'>ab</param></params>", "<item/>"));
		assertTrue(ask("alice", "date_format", "", "<date>2026-12-16</date>", "<item/>").contains("<dateformat><![CDATA[yyyy-MM-dd]]></dateformat>"));
		assertTrue(ask("alice", "downmark", "", "**bold**", "<item/>").contains("bold"));

		// job logs and the SQL log
		String item = save("/J1", "Workspace", "", "<smsg><item/></smsg>");
		// Two runs of job1. l1 has status 0 and ends one second after it starts; l2 has status 2,
		// message "broken", and ends five seconds after it starts, which gives totalellapsed 5000.
		sql("INSERT INTO igcrptlogs (luid, jobid, userid, iuid, pstatus, crttime, updtime, lmsg, plast, objpath, mts) VALUES "
				+ "('l1','job1','alice',?,0,20261216100000,20261216100001,'',0,'/J1',?),('l2','job1','alice',?,2,20261216100000,20261216100005,'broken',1,'/J1',?)",
				item, mts, item, mts);
		String jobs = ask("alice", "sysmon", "status='failed'", "", "<item/>");
		assertTrue(jobs, jobs.contains("<Job luid='l2' uid='job1' userid='alice' status='failed' statuscode='2' totalellapsed='5000'") && jobs.contains("objectname='J1'"));
		// Neither run of job1 is completed, so that filter answers nothing.
		assertEquals("<smsg></smsg>", ask("alice", "sysmon", "status='completed'", "", "<item/>"));
		String runs = ask("alice", "jobdetail", "", "", "<item jobid='job1'/>");
		assertTrue(runs, runs.contains("<process><run status='running' statuscode='0' ellapsed='1000'/><run status='failed' statuscode='2' ellapsed='5000'/></process>"));

		// the message board of the user's group
		assertEquals("<smsg></smsg>", ask("bob", "rsn", "readmode='1'", "to the group", "<item mode='write'/>"));
		// Reading the board back shows the message with bob's department G1, his name and the text
		// written with mode='write'.
		String board = ask("bob", "rsn", "readmode='1'", "", "<item mode='read'/>");
		assertTrue(board, board.contains("deptname='G1' username='Bob' userid='bob'") && board.contains("<![CDATA[to the group]]>"));

		assertEquals("<smsg></smsg>", ask("alice", "wake", "", "", "<item/>"));
		assertEquals("<smsg></smsg>", ask("alice", "ping", "", "", "<item/>"));
	}

	@Test
	public void contactUsAndWebPostUseTheConfiguredLocalServer() throws Exception {
		String form = ask("alice", "getcontactus", "", "", "<item/>");
		// actionurl is the configured contact address, and cookie is the Set-Cookie value of the
		// page.
		assertTrue(form, form.startsWith("<smsg actionurl='http://127.0.0.1:" + web.getAddress().getPort() + "/contact' cookie='sid=abc'>"));
		// The select becomes a field with one option element per option, and the search form's
		// field q is absent.
		assertTrue(form, form.contains("<field name='email' type='text' value='Your mail'/>")
				&& form.contains("<field name='topic' type='' value=''><option code='s' value='Sales'/></field>") && !form.contains("'q'"));

		// the post goes to the request's address; the request is logged in 255-character pieces
		StringBuilder text = new StringBuilder();
		// Forty "line i " pieces make a doc1 whose Base64 text takes more than one 255-character
		// log row.
		for (int i = 0; i < 40; i++)
			text.append("line ").append(i).append(' ');
		String info = "option='webpost' actionurl='http://127.0.0.1:" + web.getAddress().getPort() + "/post' cookie='sid=abc'";
		String doc1 = "<smsg><info " + info + "><params><param name='message'>" + text + "</param></params></info></smsg>";
		// Sent directly, not through ask, because the info holds a params body together with its
		// own attributes.
		assertEquals("<smsg></smsg>", TestRegistry.request(port, RequestHandler.REQUEST_CONTENT, "alice", doc1, "<smsg><item/></smsg>"));
		assertEquals("[message=" + text + " cookie=sid=abc]", posted.toString());
		StringBuilder logged = new StringBuilder();
		int rows = 0;
		// The logged pieces, joined in seq order, must rebuild the Base64 of doc1, and every piece
		// records status 200.
		try (Connection c = reg.connect(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT content, statuscode FROM igcplog ORDER BY seq")) {
			while (rs.next()) {
				logged.append(rs.getString(1));
				assertEquals("200", rs.getString(2));
				rows++;
			}
		}
		String encoded = ContentService.encodeBase64Text(doc1);
		assertEquals(encoded, logged.toString());
		// The row count is the length divided by 255, rounded up. For a length of 600, (600 + 254)
		// / 255 = 3 rows.
		assertEquals((encoded.length() + 254) / 255, rows);

		// /post is the only context for posts, so /none answers 404, reported as errorcode 900
		// with that status in the message.
		String refused = ask("alice", "webpost", "actionurl='http://127.0.0.1:" + web.getAddress().getPort() + "/none'", "", "<item/>");
		assertTrue(refused, refused.contains("errorcode='900'") && refused.contains("404"));
	}

	@Test
	public void uploadedFilesBecomeItemsAndRowsOfTheirTables() throws Exception {
		String folder = save("/U1", "Workspace", "", "<smsg><item/></smsg>");
		// an upload waiting in upload/ under its import id
		File upload = new File(reg.appRoot, "upload/up1");
		// The file name up1 matches the LUID of the import row below.
		upload.getParentFile().mkdirs();
		Files.write(upload.toPath(), "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8));
		// lname is stored as {ENC} followed by Base64, and the new item's description comes back
		// decoded as data.csv.
		sql("INSERT INTO igclimp (LUID, lname, fext) VALUES ('up1',?,'csv')", "{ENC}" + b64("data.csv"));
		String imported = ask("alice", "reg_rcs", "buid='" + folder + "'", "", "<item uid='up1' name='Data'/>");
		// The new uid has 17 characters: two groups of eight joined by a dash.
		assertTrue(imported, imported.matches("<smsg><item uid='[0-9a-f-]{17}' name='Data' type='.*'/></smsg>"));
		assertEquals("data.csv", reg.one("SELECT description FROM igcms WHERE iuid=?", uid(imported)));
		assertEquals("86", reg.one("SELECT mctype FROM igcms WHERE iuid=?", uid(imported)));
		// The import consumes the upload file, so a second import fails because the file can no
		// longer be read.
		assertFalse(upload.exists());
		String gone = ask("alice", "reg_rcs", "buid='" + folder + "'", "", "<item uid='up1' name='Data'/>");
		assertTrue(gone, gone.contains("errorcode='900'") && gone.contains("File cannot be readable"));

		// a table that takes uploads, in the registry database itself, reached through /Connections/IGCBASE
		save("/Connections", "Workspace", "", "<smsg><item/></smsg>");
		// The pool /Connections/IGCBASE is what the tables under the database-named folder reach
		// the registry database through.
		save("/Connections/IGCBASE", "Pool", "", "<smsg><item name='IGCBASE'/></smsg>");
		save("/U1/" + reg.dbName, "Folder", "", "<smsg><item/></smsg>");
		// uploads allows inserts and names fname as its file field. plain has no such objinfo and
		// must stay out of ftables.
		String table = save("/U1/" + reg.dbName + "/uploads", "Table", "",
				"<smsg><item><objinfo allow_insert='T' file_field='fname'/></item></smsg>");
		save("/U1/" + reg.dbName + "/uploads/IGCBASE", "Pool", "", "<smsg><item/></smsg>");
		save("/U1/" + reg.dbName + "/plain", "Table", "", "<smsg><item/></smsg>");
		sql("CREATE TABLE uploads (fname VARCHAR(100), v INT)");
		sql("INSERT INTO uploads VALUES ('a.csv', 1), ('a.csv', 2), ('b.csv', 3)");
		// Records that bob uploaded a.csv into uploads; ftable_hist resolves his userid and name
		// from muid.
		sql("INSERT INTO igcfh (iuid, cname, fname, uname, tuid, cdate, mdate, mts, muid, pstatus) VALUES ('fh1','uploads','a.csv','a.csv',?,1,2,?,?,1)",
				table, mts, BOB);

		String tables = ask("alice", "ftables", "", "", "<item/>");
		assertTrue(tables, tables.contains("name='uploads' uid='" + table + "'") && !tables.contains("'plain'"));
		String history = ask("alice", "ftable_hist", "", "", "<item uid='" + table + "'/>");
		assertTrue(history, history.contains("<item uid='fh1' tuid='" + table + "' userid='bob'")
				&& history.contains("<cname><![CDATA[uploads]]></cname><uname><![CDATA[Bob]]></uname><fname><![CDATA[a.csv]]></fname>"));
		// Removing the upload deletes both a.csv rows, leaving only b.csv, and deletes its igcfh
		// row.
		assertEquals("<smsg></smsg>", ask("alice", "ftable_rm", "", "", "<item uid='fh1'/>"));
		assertEquals("1", reg.one("SELECT COUNT(*) FROM uploads"));
		assertEquals("0", reg.one("SELECT COUNT(*) FROM igcfh"));
		// an unknown upload removes nothing
		assertEquals("<smsg></smsg>", ask("alice", "ftable_rm", "", "", "<item uid='fh1'/>"));
		// A second remove of the same upload answers empty and leaves the b.csv row.
		assertEquals("1", reg.one("SELECT COUNT(*) FROM uploads"));
	}
}
