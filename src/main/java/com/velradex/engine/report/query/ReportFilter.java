package com.velradex.engine.report.query;

/**
 * A filter of a report query.
 */
public class ReportFilter
{
}
