package com.velradex.engine.analysis.handler;

/**
 * An entry of igcServer.handlerCache.
 */
public class HandlerEntry
{
}
