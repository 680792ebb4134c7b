package com.velradex.engine.report.query;

/**
 * The context of one query build.
 */
public class QueryContext
{
}
