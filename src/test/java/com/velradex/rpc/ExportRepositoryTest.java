/*
 * Checks that writeRepositoryExport writes a tenant's content tree to one file
 * repository/export_<14 digits>.igc. Item rows go into igcms and their content chunks into igcmcc
 * over a plain connection before the server starts; the file is then read as UTF-8 and checked for
 * its BOF and EOF framing, a META line per item path, and one comma-separated line per content
 * chunk with the item name in Base64. The item with pstatus 0 must not appear, and the registry is
 * dropped in the finally block.
 */
package com.velradex.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;

import org.junit.Test;

/** igcServer export &lt;category&gt;: the tenant's contents written to repository/export_*.igc. */
public class ExportRepositoryTest {

	@Test
	public void exportWritesTheTenantsContents() throws Exception {
		TestRegistry reg = TestRegistry.create("/schema/igcbase.sql");
		try {
			String mtu = reg.addUser("tenant1", "alice");
			try (Connection c = reg.connect(); Statement st = c.createStatement()) {
				// a folder Sales holding a report Q1, and a deleted report that stays out
				st.execute("INSERT INTO igcms (iuid, pid, mctype, cname, mdate, pstatus, node, revise, mrevise, mts) VALUES "
						+ "('0000000f-00000001', NULL, 0, 'Sales', 1, 1, 'node@0000000f-00000001', 1, 1, '" + mtu + "'),"
						+ "('0000000f-00000002', '0000000f-00000001', 3, 'Q1', 2, 1, 'node@0000000f-00000001@0000000f-00000002', 1, 1, '" + mtu + "'),"
						+ "('0000000f-00000003', '0000000f-00000001', 3, 'Old', 3, 0, 'node@0000000f-00000001@0000000f-00000003', 1, 1, '" + mtu + "')");
				// Q1's content is split into chunks seq 0 and 1, and each chunk must come out as a
				// line of its own.
				st.execute("INSERT INTO igcmcc (iuid, seq, content, revise, mctype, mts) VALUES "
						+ "('0000000f-00000001', 0, '<folder/>', 1, 0, '" + mtu + "'),"
						+ "('0000000f-00000002', 0, '<report>', 1, 3, '" + mtu + "'),"
						+ "('0000000f-00000002', 1, '</report>', 1, 3, '" + mtu + "'),"
						+ "('0000000f-00000003', 0, '<old/>', 1, 3, '" + mtu + "')");
			}
			reg.start(TestRegistry.licence("99991231"));
			reg.server.writeRepositoryExport("tenant1");
			// The filter accepts only names of export_, exactly 14 digits and .igc, so a count of
			// 1 means one export file was written.
			File[] files = new File(reg.appRoot, "repository").listFiles((d, n) -> n.matches("export_\\d{14}\\.igc"));
			assertEquals(1, files.length);
			String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
			String q1 = Base64.getEncoder().encodeToString("Q1".getBytes(StandardCharsets.UTF_8));
			assertTrue(text, text.startsWith("## BOF |\n") && text.endsWith("\n## EOF |\n"));
			assertTrue(text, text.contains("\n## META : /Sales|\n"));
			// Fields in order, traced from the inserted row: iuid, pid, mctype 3, seq 0, Base64
			// name, mdate 2, content, revise 1.
			assertTrue(text, text.contains("\n## META : /Sales/Q1|\n0000000f-00000002,0000000f-00000001,3,0," + q1 + ",2,<report>,1,"));
			assertTrue(text, text.contains("\n0000000f-00000002,0000000f-00000001,3,1," + q1 + ",2,</report>,1,"));
			// Old has pstatus 0 and is left out of the export.
			assertTrue(text, !text.contains("0000000f-00000003"));
		} finally {
			reg.drop();
		}
	}
}
