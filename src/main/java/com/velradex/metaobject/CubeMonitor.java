package com.velradex.metaobject;

import java.sql.Connection;

import com.velradex.content.UserContext;
import com.velradex.rpc.igcServer;

/**
 * A running cube request, as an entry of igcServer.queryCache (the cache of running and finished
 * queries keyed by query id): the step it has reached and whether it was cancelled. The query
 * reports each step; whoever cancels sets cancelled, and the query stops at its next check.
 */
public class CubeMonitor
{
	public volatile boolean cancelled = false;
	/**
	 * The last step reported (for the file cube: 3 scan started, 4 scan finished); 0 before any.
	 */
	public volatile int status = 0;

	public void report(Connection conn, igcServer server, int status, UserContext ctx)
	{
		this.status = status;
	}
}
