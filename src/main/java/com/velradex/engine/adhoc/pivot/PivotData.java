package com.velradex.engine.adhoc.pivot;

import com.velradex.rpc.igcServer;

/**
 * The data of an ad hoc pivot request: the server it runs on (for error messages).
 */
public class PivotData
{
	public igcServer server;
}
