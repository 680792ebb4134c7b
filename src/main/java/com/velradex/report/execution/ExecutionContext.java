package com.velradex.report.execution;

/**
 * The context a report runs in.
 */
public class ExecutionContext
{
}
