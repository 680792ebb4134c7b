package com.velradex.office.export;

/**
 * A merged header range of a report table; rows and columns are inclusive.
 */
public class CellSpan {

  public int startRow;

  public int endRow;

  public int startCol;

  public int endCol;
}
