package com.velradex.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SqlQueriesTest {

	@Test
	public void buildsQueriesByIdAndArgument() {
		String byIuid = SqlQueries.getQuery(SqlQueries.MS_BY_IUID);
		assertTrue(byIuid, byIuid.startsWith("SELECT DISTINCT igcms.iuid AS iuid,"));
		assertTrue(byIuid, byIuid.endsWith("AND igcms.mts=?"));
		assertSame(byIuid, SqlQueries.getQuery(SqlQueries.MS_BY_IUID));

		assertTrue(SqlQueries.getQuery(SqlQueries.RELATION_MS, "down").contains("igcrelation.rid=?"));
		assertTrue(SqlQueries.getQuery(SqlQueries.RELATION_MS, "up").contains("igcrelation.uid=?"));
		assertTrue(SqlQueries.getQuery(SqlQueries.LIST_MS_BY_NODE, "q").contains("igcms.qdes=?"));
		assertFalse(SqlQueries.getQuery(SqlQueries.LIST_MS_BY_NODE).contains("qdes"));
		assertTrue(SqlQueries.getQuery(SqlQueries.N10_CONTENT_JOIN, "igcmcc").contains(" FROM igcmcc n10 "));
		assertNull(SqlQueries.getQuery(4));
	}
}
