package com.velradex.engine.report.grid;

/**
 * The grid settings of a report sheet.
 */
public class GridSettings
{
}
