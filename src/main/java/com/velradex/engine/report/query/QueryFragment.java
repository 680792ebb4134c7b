package com.velradex.engine.report.query;

/**
 * A fragment of query text.
 */
public class QueryFragment
{
}
