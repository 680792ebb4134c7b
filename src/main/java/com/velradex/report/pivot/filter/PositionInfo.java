package com.velradex.report.pivot.filter;

/**
 * Where a field stands in a pivot result.
 */
public class PositionInfo
{
}
