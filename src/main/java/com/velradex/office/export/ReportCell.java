package com.velradex.office.export;

import org.w3c.dom.Node;

/**
 * One header or data cell of a report table.
 */
public class ReportCell {

  public String styleName;

  public String text;

  /** Set for the cells of a span other than its top-left one. */
  public boolean covered;

  public int rowSpan = 1;

  public int colSpan = 1;

  /** The span this cell starts, or null. */
  public CellSpan span;

  /** The JRXML column (or column group) node built for this cell. */
  private Node node;

  public void setNode(Node node) {
    this.node = node;
  }

  public Node getNode() {
    return this.node;
  }
}
