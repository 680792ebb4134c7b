package com.velradex.office.export;

/**
 * A cell style of a report table, written by ReportTemplate as a JRXML style named
 * <table id>_<name>.
 */
public class CellStyle {

  public String name;

  public String backColor;

  public String foreColor;

  /** 1-3 top, 4-6 middle, 7-9 bottom, each running left, center, right. */
  public int alignment;
}
