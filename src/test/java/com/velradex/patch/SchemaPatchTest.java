/*
 * Checks that starting the server on a registry database brings its schema to the current version:
 * a fresh schema is accepted as it is, and an older one is patched step by step until its columns
 * match the fresh one. Two helpers read the database, rows returning the first column of each
 * result row and columns building a sorted set of "table.column type" strings from
 * information_schema so two schemas compare as sets. Each test creates its own registry and drops
 * it in a finally block, and clears the static igcServer.productVersion before starting so the
 * assertion sees the value that start wrote.
 */
package com.velradex.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

import com.velradex.rpc.TestRegistry;
import com.velradex.rpc.igcServer;

public class SchemaPatchTest {

	/**
	 * Opens a new connection per call and returns column 1 of every row as a string, in result
	 * order; a query with no rows gives an empty list, and try-with-resources closes the result
	 * set, statement and connection even when the query throws.
	 */
	private static List<String> rows(TestRegistry reg, String sql) throws Exception {
		List<String> list = new ArrayList<String>();
		try (Connection c = reg.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next())
				list.add(rs.getString(1));
		}
		return list;
	}

	/**
	 * The TreeSet sorts and drops duplicates, so two schemas are equal exactly when they hold the
	 * same table, column and type triples, whatever order information_schema returns them in.
	 */
	private static TreeSet<String> columns(TestRegistry reg) throws Exception {
		return new TreeSet<String>(rows(reg, "SELECT CONCAT(table_name, '.', column_name, ' ', column_type) "
				+ "FROM information_schema.columns WHERE table_schema='" + reg.dbName + "'"));
	}

	@Test
	public void freshSchemaIsAcceptedAndNoPatchRuns() throws Exception {
		TestRegistry reg = TestRegistry.create("/schema/igcbase.sql");
		try {
			TreeSet<String> before = columns(reg);
			// The field is static and shared by every test, so blanking it proves the "3.61" below
			// was written by this start.
			igcServer.productVersion = "";
			reg.start(TestRegistry.licence("99991231"));
			// the start read the version rows after the (empty) patch run
			assertEquals("3.61", igcServer.productVersion);
			// An empty list means no patch step recorded a FIX row on the fresh schema.
			assertEquals(0, rows(reg, "SELECT content FROM igcserver WHERE pname='FIX'").size());
			// The same column set before and after start shows that start altered no table.
			assertEquals(before, columns(reg));
		} finally {
			reg.drop();
		}
	}

	@Test
	public void olderRegistryIsBroughtUpStepByStep() throws Exception {
		// This registry is never started; it only supplies the reference layout for the last
		// comparison.
		TestRegistry fresh = TestRegistry.create("/schema/igcbase.sql");
		TestRegistry old = TestRegistry.create("/schema/igcbase-1.5.sql");
		try {
			igcServer.productVersion = "";
			old.start(TestRegistry.licence("99991231"));
			assertEquals("3.61", igcServer.productVersion);

			// Each applied patch step leaves a FIX row holding its version, and ordering by mdate
			// gives the order the steps ran in.
			List<String> fixes = rows(old, "SELECT content FROM igcserver WHERE pname='FIX' ORDER BY mdate");
			assertTrue(fixes.toString(), fixes.size() > 50);
			// Each version must be numerically greater than the one before it, so no step ran
			// twice or out of order.
			for (int i = 1; i < fixes.size(); i++)
				assertTrue(fixes.toString(), Double.parseDouble(fixes.get(i - 1)) < Double.parseDouble(fixes.get(i)));
			assertEquals("1.51", fixes.get(0));
			assertEquals("3.61", fixes.get(fixes.size() - 1));

			// the old rows survive under the new layout: ids are hex pairs, the tenant is set
			assertTrue(rows(old, "SELECT cname FROM igcms WHERE mctype=1").contains("Folder"));
			assertEquals(1, rows(old, "SELECT mtu FROM igcmts").size());
			// the pstatus 1 and 8 versions of an item keep their own content; an instance keeps its creation time
			assertEquals("[1:0, 8:1]", rows(old, "SELECT CONCAT(pstatus, ':', revise) FROM igcms WHERE mctype=10 ORDER BY pstatus").toString());
			assertEquals("[1:2, 8:1]", rows(old, "SELECT CONCAT(MAX(s.pstatus), ':', COUNT(*)) FROM igcms s JOIN igcmcc c ON c.iuid=s.iuid "
					+ "AND c.revise=s.revise WHERE s.mctype=10 GROUP BY s.pstatus ORDER BY 1").toString());
			// The expected creation time is the fixed timestamp parsed in the JVM's default time
			// zone into milliseconds and selected as a literal, so both sides come back as string
			// lists through rows.
			assertEquals(rows(old, "SELECT " + new java.text.SimpleDateFormat("yyyyMMddHHmmss").parse("20100101123000").getTime()), rows(old, "SELECT cdate FROM igcinst"));
			// The patched registry must end with exactly the fresh schema's tables, columns and
			// column types.
			assertEquals(columns(fresh).toString(), columns(old).toString());
		} finally {
			old.drop();
			fresh.drop();
		}
	}
}
