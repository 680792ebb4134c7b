/*
 * Tests saving, renaming, copying and deleting content items over the socket, reading them back
 * through content requests. Setup adds `alice` in `tenant1`, keeps the tenant id in `mts`, starts
 * the server and saves the workspace `/WS`, under which the tests place their items. `save` sends
 * a save request as `alice`, `read` sends a content request with an info option, and `uid` pulls
 * the first `uid` from an answer. Tests that change `reg.server.licenseProps` or
 * `igcServer.itemsInEdit` restore them in `finally`, because the server and these statics are
 * shared by all tests.
 */
package com.velradex.content2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velradex.net.RequestHandler;
import com.velradex.rpc.TestRegistry;
import com.velradex.rpc.igcServer;

/**
 * Saves (request code 4) and deletes (5) through the socket, read back through the content
 * requests (code 1).
 */
public class ContentWriterTest {

	/**
	 * `mts` holds the tenant id returned by `addUser`, and the SQL in later tests writes it into
	 * the rows it inserts.
	 */
	private static TestRegistry reg;
	private static int port;
	private static String mts;

	@BeforeClass
	public static void startBehindLicence() throws Exception {
		reg = TestRegistry.create("/schema/igcbase.sql");
		mts = reg.addUser("tenant1", "alice");
		reg.start(TestRegistry.licence("99991231"));
		port = reg.listen();
		// `/WS` is created once, here, so every test can add items under it without creating it
		// again.
		assertTrue(save("<smsg><item address='/WS' name='WS' type='Workspace'/></smsg>", "<smsg><item name='WS'/></smsg>").contains("nodepath='/WS'"));
	}

	@AfterClass
	public static void dropRegistry() throws Exception {
		reg.drop();
	}

	private static String save(String item, String content) throws Exception {
		return TestRegistry.request(port, RequestHandler.REQUEST_SAVE, "alice", item, content);
	}

	private static String read(String option, String item) throws Exception {
		// The option goes into the first document and the item, addressed by `uid` or `address`,
		// into the second.
		return TestRegistry.request(port, RequestHandler.REQUEST_CONTENT, "alice", "<smsg><info option='" + option + "'/></smsg>", item);
	}

	private static String uid(String answer) {
		// Returns the value of the first ` uid='…'` in the answer, for example `a1` for
		// `<smsg><item uid='a1' name='R1'/></smsg>`; if there is none, the whole answer comes back
		// unchanged.
		return answer.replaceFirst("(?s).*? uid='([^']*)'.*", "$1");
	}

	@Test
	public void insertUpdateAndOverwriteRefusal() throws Exception {
		String folder = save("<smsg><item address='/WS/F1' name='F1' type='Folder'/></smsg>", "<smsg><item name='F1'/></smsg>");
		assertTrue(folder, folder.contains("nodepath='/WS/F1'"));
		String report = save("<smsg><item address='/WS/F1/R1' name='R1' type='Report' description='first'/></smsg>",
				"<smsg><item name='R1'><v a='1'/></item></smsg>");
		String id = uid(report);
		String back = read("multicontent", "<smsg><item uid='" + id + "'/></smsg>");
		assertTrue(back, back.contains("name='R1'") && back.contains("type='Report'") && back.contains("description='first'")
				&& back.contains("nodepath='/WS/F1/R1'") && back.contains("<v a=\"1\"/>"));

		// Saving a new item with the same address and name again is refused with 302 instead of
		// overwriting it.
		String again = save("<smsg><item address='/WS/F1/R1' name='R1' type='Report'/></smsg>", "<smsg><item name='R1'/></smsg>");
		assertTrue(again, again.contains("errorcode='302'"));

		// an address without a name updates the item there in place; it keeps its name
		String update = save("<smsg><item address='/WS/F1/R1'/></smsg>", "<smsg><item name='R1'><v a='2'/></item></smsg>");
		assertEquals("<smsg><item uid='" + id + "' name='R1'/></smsg>", update);
		back = read("multicontent", "<smsg><item uid='" + id + "'/></smsg>");
		// Each update raises `rev` by one: 1 after the save by address, 2 after the save by `uid`.
		assertTrue(back, back.contains("name='R1'") && back.contains("rev='1'") && back.contains("<v a=\"2\"/>")
				&& back.contains("nodepath='/WS/F1/R1'"));

		// by uid
		save("<smsg><item uid='" + id + "'/></smsg>", "<smsg><item name='R1'><v a='3'/></item></smsg>");
		back = read("multicontent", "<smsg><item uid='" + id + "'/></smsg>");
		assertTrue(back, back.contains("rev='2'") && back.contains("<v a=\"3\"/>"));
	}

	@Test
	public void sysConfigAddressWritesTheTenantResource() throws Exception {
		// An address under `/SYS_Config` writes a file under `sysconfig/tenant1` instead of an
		// item row and answers with an empty `smsg`.
		assertEquals("<smsg></smsg>", save("<smsg><item address='/SYS_Config/feature/f1' name='f1'/></smsg>", "<smsg><item name='f1'><v a='1'/></item></smsg>"));
		String file = new String(java.nio.file.Files.readAllBytes(new java.io.File(reg.appRoot, "sysconfig/tenant1/feature/f1.xml").toPath()), "UTF-8");
		assertTrue(file, file.contains("<v a=\"1\"/>"));
	}

	@Test
	public void renameAndCopyByUid() throws Exception {
		String id = uid(save("<smsg><item address='/WS/R2' name='R2' type='Report'/></smsg>", "<smsg><item name='R2'><v a='1'/></item></smsg>"));
		// The `rename` option in the content document takes the new name and description from the
		// item, and `nodepath` follows the new name.
		save("<smsg><item uid='" + id + "' name='R3' description='renamed'/></smsg>", "<smsg><info option='rename'/></smsg>");
		String node = read("nodecontent", "<smsg><item uid='" + id + "'/></smsg>");
		assertTrue(node, node.contains("name='R3'") && node.contains("description='renamed'") && node.contains("nodepath='/WS/R3'"));

		save("<smsg><item address='/WS/F2' name='F2' type='Folder'/></smsg>", "<smsg><item name='F2'/></smsg>");
		// Copying the same item twice into `F2` names the second copy `R3(1)`. Both copies get new
		// ids, and the first copy carries the source's content.
		save("<smsg><item uid='" + id + "' pid='/WS/F2'/></smsg>", "<smsg><info option='copy'/></smsg>");
		save("<smsg><item uid='" + id + "' pid='/WS/F2'/></smsg>", "<smsg><info option='copy'/></smsg>");
		String copy = read("nodecontent", "<smsg><item address='/WS/F2/R3'/></smsg>");
		String second = read("nodecontent", "<smsg><item address='/WS/F2/R3(1)'/></smsg>");
		assertTrue(copy + second, copy.contains("type='Report'") && second.contains("type='Report'") && !uid(copy).equals(id)
				&& !uid(copy).equals(uid(second)));
		String content = read("multicontent", "<smsg><item uid='" + uid(copy) + "'/></smsg>");
		assertTrue(content, content.contains("<v a=\"1\"/>"));
	}

	@Test
	public void deleteMovesToTheTrashBin() throws Exception {
		String id = uid(save("<smsg><item address='/WS/R4' name='R4' type='Report'/></smsg>", "<smsg><item name='R4'/></smsg>"));
		// A delete answers with the item's `uid` and name; the address then no longer resolves
		// (900), and the item is listed in the trash bin.
		String answer = TestRegistry.request(port, RequestHandler.REQUEST_DELETE, "alice", "<smsg><item uid='" + id + "'/></smsg>", "<smsg/>");
		assertEquals("<smsg><item uid='" + id + "' name='R4'/></smsg>", answer);
		assertTrue(read("nodecontent", "<smsg><item address='/WS/R4'/></smsg>").contains("errorcode='900'"));
		String trash = read("trashbin", "<smsg><item/></smsg>");
		assertTrue(trash, trash.contains("uid='" + id + "'") && trash.contains("name='R4'"));
	}

	@Test
	public void privateItemIsKeyedBySidAndPath() throws Exception {
		// With `private='T'`, the `uid` value is used as the name together with `sid`. Saving
		// again with the same pair returns the same answer, so the same item is updated, and its
		// `memo` is `NODE@s1@rep1`.
		String first = save("<smsg><item uid='rep1' private='T' sid='s1'/></smsg>", "<smsg><item><v a='1'/></item></smsg>");
		String id = uid(first);
		assertEquals("<smsg><item uid='" + id + "' name='rep1'/></smsg>", first);
		String second = save("<smsg><item uid='rep1' private='T' sid='s1'/></smsg>", "<smsg><item><v a='2'/></item></smsg>");
		assertEquals(first, second);
		String back = read("multicontent", "<smsg><item uid='" + id + "'/></smsg>");
		assertTrue(back, back.contains("memo='NODE@s1@rep1'") && back.contains("<v a=\"2\"/>"));
	}

	@Test
	public void updatecolumnuidBuildsTheMeasureGroupsOfTheColumns() throws Exception {
		String cube = uid(save("<smsg><item address='/WS/C1' name='C1' type='Cube'/></smsg>", "<smsg><item name='C1'/></smsg>"));
		// The answer must list the column first and then the measure group with its dimension uid,
		// in exactly the order the regex expects.
		String answer = save("<smsg><item uid='" + cube + "'/></smsg>",
				"<smsg><info option='updatecolumnuid'><GroupMeasures><group name='GA'/></GroupMeasures>"
						+ "<column name='amount' groupmeasure='GA' fieldid='f1' type='Measure'/></info></smsg>");
		assertTrue(answer, answer.matches("<smsg><column uid='[^']+' fieldid='f1' nodepath='/WS/C1/amount'/>"
				+ "<measuregroup uid='[^']+' dimension_uid='[^']+' name='GA'/></smsg>"));
		String group = answer.replaceFirst(".*<measuregroup uid='([^']+)'.*", "$1");
		String dimension = answer.replaceFirst(".*dimension_uid='([^']+)'.*", "$1");
		assertTrue(read("nodecontent", "<smsg><item uid='" + group + "'/></smsg>").contains("type='MeasureGroup'"));
		assertTrue(read("nodecontent", "<smsg><item uid='" + dimension + "'/></smsg>").contains("type='MeasureGroupDimension'"));
		// The stored column records the new measure group's uid in its `measuregroup` attribute.
		String column = read("multicontent", "<smsg><item uid='" + uid(answer) + "'/></smsg>");
		assertTrue(column, column.contains("measuregroup=\"" + group + "\""));
	}

	@Test
	public void editionLimitFollowsTheLicence() throws Exception {
		// Four rows with `mctype` 15 are inserted directly into this tenant. Under edition `L1`
		// the `CubeModel` save is refused with 800, while under the plain licence the same save
		// goes through.
		try (Connection c = reg.connect(); Statement st = c.createStatement()) {
			for (int i = 0; i < 4; i++)
				st.execute("INSERT INTO igcms (iuid, pid, mctype, cname, pstatus, node, revise, mrevise, mts) VALUES "
						+ "('0000000c-0000000" + i + "', NULL, 15, 'M" + i + "', 1, '', 0, 0, '" + mts + "')");
		}
		String item = "<smsg><item address='/WS/CM' name='CM' type='CubeModel'/></smsg>";
		Properties l1 = TestRegistry.licence("99991231");
		l1.put("EDITION_INFO", "L1");
		reg.server.licenseProps = l1;
		try {
			String refused = save(item, "<smsg><item name='CM'/></smsg>");
			assertTrue(refused, refused.contains("errorcode='800'"));
		} finally {
			reg.server.licenseProps = TestRegistry.licence("99991231");
		}
		assertTrue(save(item, "<smsg><item name='CM'/></smsg>").contains("nodepath='/WS/CM'"));
	}

	@Test
	public void excludedUserIsRefused118() throws Exception {
		try (Connection c = reg.connect(); Statement st = c.createStatement()) {
			// `bob`'s `gid` equals the `USER-EXCEPT` value, so both his save and his rename are
			// refused with 118. In the same period `alice` still saves, and after the licence is
			// restored `bob` saves too.
			st.execute("INSERT INTO igcusers (iuid, gid, userid, uname, upasswd, email, active, mdate, mts) VALUES "
					+ "('0000000b-00000002', '0000000d-00000001', 'bob', 'Bob', '', 'bob@localhost', 1, 0, '" + mts + "')");
		}
		String item = "<smsg><item address='/BobWS' name='BobWS' type='Workspace'/></smsg>";
		Properties except = TestRegistry.licence("99991231");
		except.put("USER-EXCEPT", "0000000d-00000001");
		reg.server.licenseProps = except;
		try {
			String refused = TestRegistry.request(port, RequestHandler.REQUEST_SAVE, "bob", item, "<smsg><item/></smsg>");
			assertTrue(refused, refused.contains("errorcode='118'"));
			String id = uid(save("<smsg><item address='/WS/R5' name='R5' type='Report'/></smsg>", "<smsg><item/></smsg>"));
			String rename = TestRegistry.request(port, RequestHandler.REQUEST_SAVE, "bob", "<smsg><item uid='" + id + "' name='X'/></smsg>",
					"<smsg><info option='rename'/></smsg>");
			assertTrue(rename, rename.contains("errorcode='118'"));
		} finally {
			reg.server.licenseProps = TestRegistry.licence("99991231");
		}
		assertTrue(TestRegistry.request(port, RequestHandler.REQUEST_SAVE, "bob", item, "<smsg><item/></smsg>").contains("nodepath='/BobWS'"));
	}

	@Test
	public void itemLockRefusesOthersAndIsReleasedWhenTheSaveFails() throws Exception {
		String id = uid(save("<smsg><item address='/WS/R6' name='R6' type='Report'/></smsg>", "<smsg><item/></smsg>"));
		// A `uid` present in `itemsInEdit` makes a save of that item answer 130 and leaves the
		// entry in place; the entry is removed in `finally`.
		igcServer.itemsInEdit.put(id, true);
		try {
			String locked = save("<smsg><item uid='" + id + "'/></smsg>", "<smsg><item/></smsg>");
			assertTrue(locked, locked.contains("errorcode='130'"));
			assertTrue(igcServer.itemsInEdit.containsKey(id));
		} finally {
			igcServer.itemsInEdit.remove(id);
		}
		// a name longer than igcms.cname makes the save throw after the lock was taken
		String failed = save("<smsg><item uid='" + id + "' name='" + "n".repeat(150) + "'/></smsg>", "<smsg><item/></smsg>");
		// The failed save answers 900, and the item is no longer in `itemsInEdit`.
		assertTrue(failed, failed.contains("errorcode='900'"));
		assertFalse(igcServer.itemsInEdit.containsKey(id));
	}
}
