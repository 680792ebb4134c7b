package com.velradex.engine.adhoc.layout;

/**
 * The layout of the filter editor of an ad hoc report.
 */
public class FilterEditLayout
{
}
