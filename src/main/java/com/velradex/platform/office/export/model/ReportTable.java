package com.velradex.platform.office.export.model;

import com.velradex.office.export.CellSpan;
import com.velradex.office.export.CellStyle;
import com.velradex.office.export.ReportCell;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * One table of the report data (/reportset/<id>), as TemplateExporter and ReportTemplate use it:
 * header rows with styles and spans, data rows, column widths and named values.
 * <pre>
 * &lt;id type='1' repeat='0'&gt;                       type 1 grid, 2 chart image
 *   &lt;value name='total'&gt;1234&lt;/value&gt;
 *   &lt;style name='head' backcolor='#D0D0D0' forecolor='#000000' align='5'/&gt;
 *   &lt;column width='100' name='Region'/&gt; ...
 *   &lt;header height='20'&gt;&lt;cell style='head' colspan='2'&gt;Sales&lt;/cell&gt;&lt;cell/&gt;&lt;/header&gt; ...
 *   &lt;data&gt;&lt;column_0 style='s'&gt;&lt;code&gt;N&lt;/code&gt;&lt;text&gt;North&lt;/text&gt;&lt;/column_0&gt; ...&lt;/data&gt; ...
 * &lt;/id&gt;
 * </pre>
 * Each header row holds one cell per column; the cells a span covers stay as empty cells.
 */
public class ReportTable {

  public static final int DEFAULT_COLUMN_WIDTH = 80;

  public static final int DEFAULT_ROW_HEIGHT = 20;

  /** 1 grid (a jr:table), 2 chart (an image). */
  public int type = 1;

  public int columnCount;

  /** The number of header rows. */
  public int rowCount;

  /** The leading columns whose repeated values are printed once. */
  public int repeatColumns;

  public String id;

  public String datasetName;

  public String datasetId;

  /** The file name of a chart image under ReportSettings.imageDir. */
  public String imageName;

  public Map<String,String> values = new HashMap<String,String>();

  public List<CellSpan> spans = new ArrayList<CellSpan>();

  private Map<String,CellStyle> styles = new LinkedHashMap<String,CellStyle>();

  private List<List<ReportCell>> headerRows = new ArrayList<List<ReportCell>>();

  private List<Integer> rowHeights = new ArrayList<Integer>();

  private List<List<ReportCell>> dataRows = new ArrayList<List<ReportCell>>();

  private List<Integer> columnWidths = new ArrayList<Integer>();

  private int width = -1;

  public ReportTable(Node node) {
    this.id = XmlDocument.getNodeName(node);
    this.datasetId = this.id;
    this.datasetName = "subdata_" + this.id;
    int n = NumberParser.parseInt(XmlDocument.getAttribute(node, "type"));
    this.type = n > 0 ? n : 1;
    this.repeatColumns = Math.max(0, NumberParser.parseInt(XmlDocument.getAttribute(node, "repeat")));
    List<String> columnNames = new ArrayList<String>();
    for (Node child : XmlDocument.getChildElements(node)) {
      String name = XmlDocument.getNodeName(child);
      if (name.equals("value")) {
        values.put(XmlDocument.getAttribute(child, "name"), XmlDocument.getNodeText(child));
      } else if (name.equals("style")) {
        CellStyle style = new CellStyle();
        style.name = XmlDocument.getAttribute(child, "name");
        style.backColor = XmlDocument.getAttribute(child, "backcolor");
        style.foreColor = XmlDocument.getAttribute(child, "forecolor");
        style.alignment = NumberParser.parseInt(XmlDocument.getAttribute(child, "align"));
        styles.put(style.name, style);
      } else if (name.equals("column")) {
        int w = NumberParser.parseInt(XmlDocument.getAttribute(child, "width"));
        columnWidths.add(w > 0 ? w : DEFAULT_COLUMN_WIDTH);
        columnNames.add(XmlDocument.getAttribute(child, "name"));
      } else if (name.equals("header")) {
        int h = NumberParser.parseInt(XmlDocument.getAttribute(child, "height"));
        rowHeights.add(h > 0 ? h : DEFAULT_ROW_HEIGHT);
        List<ReportCell> row = new ArrayList<ReportCell>();
        for (Node cellNode : XmlDocument.getChildElements(child, "cell")) {
          ReportCell cell = newCell(XmlDocument.getNodeText(cellNode), XmlDocument.getAttribute(cellNode, "style"));
          int rowSpan = Math.max(1, NumberParser.parseInt(XmlDocument.getAttribute(cellNode, "rowspan")));
          int colSpan = Math.max(1, NumberParser.parseInt(XmlDocument.getAttribute(cellNode, "colspan")));
          if (rowSpan > 1 || colSpan > 1) {
            CellSpan span = new CellSpan();
            span.startRow = headerRows.size();
            span.endRow = span.startRow + rowSpan - 1;
            span.startCol = row.size();
            span.endCol = span.startCol + colSpan - 1;
            spans.add(span);
          }
          row.add(cell);
        }
        headerRows.add(row);
      } else if (name.equals("data")) {
        List<ReportCell> row = new ArrayList<ReportCell>();
        for (int i = 0; ; i++) {
          Node columnNode = XmlDocument.getChild(child, "column_" + i);
          if (columnNode == null) {
            break;
          }
          String text = XmlDocument.getChildText(columnNode, "text");
          row.add(newCell(text != null ? text : XmlDocument.getChildText(columnNode, "code"), XmlDocument.getAttribute(columnNode, "style")));
        }
        dataRows.add(row);
      }
    }
    columnCount = columnWidths.size();
    for (List<ReportCell> row : headerRows) {
      columnCount = Math.max(columnCount, row.size());
    }
    for (List<ReportCell> row : dataRows) {
      columnCount = Math.max(columnCount, row.size());
    }
    if (headerRows.isEmpty() && columnCount > 0) {
      // Without header rows the column names make the one header row.
      List<ReportCell> row = new ArrayList<ReportCell>();
      for (int i = 0; i < columnNames.size(); i++) {
        row.add(newCell(columnNames.get(i), null));
      }
      headerRows.add(row);
      rowHeights.add(DEFAULT_ROW_HEIGHT);
    }
    while (columnWidths.size() < columnCount) {
      columnWidths.add(DEFAULT_COLUMN_WIDTH);
    }
    for (List<ReportCell> row : headerRows) {
      while (row.size() < columnCount) {
        row.add(newCell("", null));
      }
    }
    rowCount = headerRows.size();
  }

  private static ReportCell newCell(String text, String styleName) {
    ReportCell cell = new ReportCell();
    cell.text = text == null ? "" : text;
    cell.styleName = styleName == null || styleName.equals("") ? null : styleName;
    return cell;
  }

  public Map<String,CellStyle> getStyles() {
    return styles;
  }

  /** The key suffix of this table's element in a template: id_grid or id_chart. */
  public String getSuffix() {
    return type == 2 ? "chart" : "grid";
  }

  /** The width the columns are scaled to, in proportion to their given widths. */
  public void setWidth(int width) {
    this.width = width;
  }

  /** The header rows. */
  public List<List<ReportCell>> getRows() {
    return headerRows;
  }

  public int getRowHeight(int row) {
    return row >= 0 && row < rowHeights.size() ? rowHeights.get(row) : DEFAULT_ROW_HEIGHT;
  }

  public int getColumnWidth(int col) {
    if (col < 0 || col >= columnWidths.size()) {
      return 0;
    }
    if (width <= 0) {
      return columnWidths.get(col);
    }
    int sum = 0;
    for (int w : columnWidths) {
      sum += w;
    }
    // The last column takes what rounding left, so the scaled widths add up to width.
    if (col == columnWidths.size() - 1) {
      return width - getWidthSum(0, col - 1);
    }
    return (int) ((long) width * columnWidths.get(col) / sum);
  }

  /** The sum of the widths of the columns from startCol to endCol, both included. */
  public int getWidthSum(int startCol, int endCol) {
    int sum = 0;
    for (int i = startCol; i <= endCol; i++) {
      sum += getColumnWidth(i);
    }
    return sum;
  }

  public ReportCell getHeaderCell(int row, int col) {
    return cellAt(headerRows, row, col);
  }

  public ReportCell getCell(int row, int col) {
    return cellAt(dataRows, row, col);
  }

  private static ReportCell cellAt(List<List<ReportCell>> rows, int row, int col) {
    if (row < 0 || row >= rows.size() || col < 0 || col >= rows.get(row).size()) {
      return null;
    }
    return rows.get(row).get(col);
  }
}
