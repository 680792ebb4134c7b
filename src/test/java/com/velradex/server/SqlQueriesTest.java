/*
 * Checks that LIST_MS_BY_NODE filters on igcms.qdes when getQuery gets an argument and on
 * igcms.cname when it gets none.
 */
package com.velradex.server;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SqlQueriesTest {

	@Test
	public void listByNodeMatchesQdesWhenGivenAnArgument() {
		assertTrue(SqlQueries.getQuery(SqlQueries.LIST_MS_BY_NODE, "q").contains("igcms.qdes=? AND "));
		assertTrue(SqlQueries.getQuery(SqlQueries.LIST_MS_BY_NODE).contains("igcms.cname = ? AND "));
	}
}
