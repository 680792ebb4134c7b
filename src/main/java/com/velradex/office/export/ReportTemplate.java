/*
 * Turns a JasperReports JRXML template into a report bound to in-memory tables. load reads the
 * template, renames it, records keyed table and image elements, resolves #R{...} placeholders in
 * static text and loads subreports recursively. applyTables then adds sub-datasets, fields, styles
 * and table columns for each ReportTable, and writeXml saves the edited templates. compileAndFill
 * compiles and fills them against an XML DOM, and deleteCompiled removes what that produced. The
 * calls depend on this order, since applyTables and writeXml use the document and key map that
 * load builds, and subreports follow the same steps through recursion.
 */
package com.velradex.office.export;

import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.metaobject.MetaObject;
import com.velradex.platform.office.export.model.ReportSettings;
import com.velradex.platform.office.export.model.ReportTable;
import com.velradex.util.FileUtil;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Each instance owns one parsed template and the templates of the subreports found inside it, each
 * under its own name.
 */
public class ReportTemplate {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReportTemplate.class);

  private String sourceDir = null;

  private String outputDir =null;

  /**
   * Name written into the root element and used as the base name of every output file; subreports
   * get a generated one.
   */
  private String reportName = null;

  /**
   * Name/value pairs of property elements met while load walks the template; rebuilt on each load.
   */
  private Map<String,String> properties = null;

  /**
   * Filled by processNodes during load; writeXml, compileAndFill and deleteCompiled recurse
   * through it, so load must run before any of them.
   */
  private ArrayList<ReportTemplate> subreports;

  /**
   * Template base name without the .jrxml extension, appended directly to sourceDir when loading.
   */
  public String fileName;

  private XmlDocument xmlDocument;

  /**
   * First componentElement or image found for each reportElement key; applyTables looks up table
   * id plus suffix here to find the element to fill or drop.
   */
  private Map<String,Node> elementsByKey;

  /**
   * Values that applyTables writes into matching parameter elements; subreports receive the parsed
   * parameter values passed to load instead.
   */
  private Map<String,String> parameterValues;

  /**
   * Opens a placeholder in static text that runs to the next closing brace, so #R{region} resolves
   * the reference region.
   */
  public final static String PLACEHOLDER_PREFIX = "#R{";


  public ReportTemplate (String sourceDir, String outputDir, String fileName, String reportName, Map<String,String> parameterValues){
    this.sourceDir = sourceDir;
    this.outputDir = outputDir;
    this.fileName = fileName;
    this.reportName = reportName;
    this.parameterValues = parameterValues;
    this.elementsByKey = new HashMap<String,Node>();
  }

  public String getReportName(){
    return this.reportName;
  }

  public void load(Connection connection, UserContext userContext, ContentService contentService, List<ReportTable> reportTableList,
                   Map<String,ReportTable> reportTableByTag, Map<String,String> parsedParameterValues, boolean isDashboard) throws Exception{
    this.subreports = new ArrayList<ReportTemplate>();
    this.properties = new HashMap<String, String>();
    // sourceDir is concatenated without a separator, so it must end with one; e.g. sourceDir /tpl/
    // and fileName sales read /tpl/sales.jrxml.
    String content = FileUtil.readFile(new File(this.sourceDir+this.fileName+".jrxml"));
    this.xmlDocument = new XmlDocument(content);
    Node nodeReport = this.xmlDocument.selectNode("/jasperReport");
    // Renaming the root element gives each loaded copy, subreports included, the name that its
    // saved and compiled files are named after.
    XmlDocument.setAttribute(nodeReport,"name", this.reportName);
    this.processNodes(connection, userContext, contentService, nodeReport, reportTableList, reportTableByTag, parsedParameterValues,isDashboard);
  }

  /**
   * Requires load to have run. Presets parameters and picks an insertion point, then for each type
   * 1 table adds a sub-dataset with fields and styles, drops its chart element and rebuilds its
   * table; a type 2 table drops its grid element and gets its image set. Other types are skipped.
   */
  public void applyTables(List<ReportTable> reportTableList){
    int i;
    Node nodeReport = xmlDocument.selectNode("/jasperReport");
    List<Node> nodeList;
    Node node;
    Node nodeDataField;
    Node nodeProperty;
    nodeList = XmlDocument.getChildElements(nodeReport);
    nodeDataField = null;
    nodeProperty = null;
    // Walking backwards leaves nodeDataField at the earliest subDataset, parameter or queryString
    // child, so new sub-datasets are inserted ahead of all of them.
    for (i=nodeList.size()-1; i>=0; i--){
      String nodeName = XmlDocument.getNodeName(nodeList.get(i));
      if (nodeName.equals("subDataset")){
        nodeDataField = nodeList.get(i);
      }else if (nodeName.equals("parameter")){
        nodeDataField = nodeList.get(i);
        String key = XmlDocument.getAttribute(nodeDataField,"name");
        // A preset parameter stops prompting and gets its value as a quoted, escaped Java string
        // literal; e.g. value North becomes the expression "North".
        if (parameterValues.containsKey(key)){
          XmlDocument.setAttribute(nodeDataField,"isForPrompting","false");
          node = XmlDocument.getChild(nodeDataField,"defaultValueExpression");
          if (node == null){
            node = XmlDocument.appendElement(nodeDataField,"defaultValueExpression");
          }
          XmlDocument.setNodeText(node, "\""+escapeJavaString(parameterValues.get(key))+"\"", true);
        }
      }else if (nodeName.equals("queryString")){
        nodeDataField = nodeList.get(i);
      }if (nodeName.equals("property") && i+1 < nodeList.size()){
        nodeProperty = nodeList.get(i+1);
      }
    }
    for (i=0;i<reportTableList.size(); i++){
      ReportTable reportTable = reportTableList.get(i);
      if (reportTable.type == 1){
        // For the table to find this dataset, datasetName has to equal subdata_ followed by
        // datasetId, the name fillTableColumns writes into the table's datasetRun.
        Node nodeSubDataset = XmlDocument.createElementBefore(nodeReport,"subDataset",nodeDataField);
        XmlDocument.setAttribute(nodeSubDataset,"name",reportTable.datasetName);
        Node nodeSubdata = nodeSubDataset;
        Node nodeString = XmlDocument.appendElement(nodeSubDataset,"queryString");
        XmlDocument.setAttribute(nodeString,"language","xPath");
        node = nodeString;
        // The XPath query selects the rows under /reportset/<id>/data, the same path
        // fillTableColumns passes to the table's data source expression.
        XmlDocument.setNodeText(node, "/reportset/"+reportTable.id+"/data", true);

        this.addFields(nodeSubDataset, reportTable);
        if (nodeSubdata != null){
          Map<String, CellStyle> styles = reportTable.getStyles();
          if (styles != null){
            for (Iterator<String> iterator = styles.keySet().iterator(); iterator.hasNext(); ) {
              String key = iterator.next();
              CellStyle style = styles.get(key);

              // Each style goes before the new sub-dataset and is named table id, underscore,
              // style name, e.g. t1_header, which is the name fillTableColumns puts on cells.
              Node styleElement = XmlDocument.createElementBefore(nodeReport,"style", nodeSubdata);
              Node nodeBox = XmlDocument.appendElement(styleElement,"box");
              Node nodePen = XmlDocument.appendElement(nodeBox,"pen");
              XmlDocument.setAttribute(styleElement,"name",reportTable.id+"_"+style.name);
              XmlDocument.setAttribute(styleElement,"mode", "Opaque");
              XmlDocument.setAttribute(nodePen,"lineWidth","0.5");
              XmlDocument.setAttribute(nodePen,"lineColor","#000000");
              XmlDocument.setAttribute(styleElement,"backcolor",style.backColor);
              XmlDocument.setAttribute(styleElement,"forecolor",style.foreColor);
              XmlDocument.setAttribute(nodeBox,"topPadding","2");
              XmlDocument.setAttribute(nodeBox,"leftPadding","2");
              XmlDocument.setAttribute(nodeBox,"bottomPadding","2");
              XmlDocument.setAttribute(nodeBox,"rightPadding","2");
              XmlDocument.setAttribute(XmlDocument.appendElement(nodeBox,"topPen"),"lineWidth", "0.25");
              XmlDocument.setAttribute(XmlDocument.appendElement(nodeBox,"leftPen"),"lineWidth", "0.25");
              XmlDocument.setAttribute(XmlDocument.appendElement(nodeBox,"bottomPen"),"lineWidth", "0");
              XmlDocument.setAttribute(XmlDocument.appendElement(nodeBox,"rightPen"),"lineWidth", "0.25");
              // Alignment codes 1 to 9 run through a 3x3 grid: 1-3 top, 4-6 middle, 7-9 bottom,
              // each as left, center, right; e.g. 5 centers both ways. Any other code leaves
              // alignment unset.
              switch (style.alignment){
                case 1 : XmlDocument.setAttribute(styleElement,"hAlign","Left");
                  XmlDocument.setAttribute(styleElement,"vAlign","Top");
                  break;
                case 2 : XmlDocument.setAttribute(styleElement,"hAlign","Center");
                  XmlDocument.setAttribute(styleElement,"vAlign","Top");
                  break;
                case 3 : XmlDocument.setAttribute(styleElement,"hAlign","Right");
                  XmlDocument.setAttribute(styleElement,"vAlign","Top");
                  break;
                case 4 : XmlDocument.setAttribute(styleElement,"hAlign","Left");
                  XmlDocument.setAttribute(styleElement,"vAlign","Middle");
                  break;
                case 5 : XmlDocument.setAttribute(styleElement,"hAlign","Center");
                  XmlDocument.setAttribute(styleElement,"vAlign","Middle");
                  break;
                case 6 : XmlDocument.setAttribute(styleElement,"hAlign","Right");
                  XmlDocument.setAttribute(styleElement,"vAlign","Middle");
                  break;
                case 7 : XmlDocument.setAttribute(styleElement,"hAlign","Left");
                  XmlDocument.setAttribute(styleElement,"vAlign","Bottom");
                  break;
                case 8 : XmlDocument.setAttribute(styleElement,"hAlign","Center");
                  XmlDocument.setAttribute(styleElement,"vAlign","Bottom");
                  break;
                case 9 : XmlDocument.setAttribute(styleElement,"hAlign","Right");
                  XmlDocument.setAttribute(styleElement,"vAlign","Bottom");
                  break;
              }
            }
          }
        }
        // A type 1 table keeps its table component and drops the element keyed id_chart; a type 2
        // table does the reverse with id_grid.
        Node nodeExisting = elementsByKey.get(reportTable.id+"_chart");
        if (nodeExisting != null) {
          XmlDocument.removeNode(nodeExisting);
        }
        this.fillTableColumns(reportTable);
      }else if (reportTable.type == 2){
        Node nodeExisting = elementsByKey.get(reportTable.id+"_grid");
        if (nodeExisting != null) {
          XmlDocument.removeNode(nodeExisting);
        }
        this.fillTableColumns(reportTable);
      }
    }
  }

  /**
   * Does nothing when no element was recorded under table id plus suffix. For type 1 it rebuilds
   * the table component's columns from the table's rows; for type 2 it points an image element at
   * the table's image file.
   */
  private void fillTableColumns(ReportTable reportTable){

    String key = reportTable.id+"_"+reportTable.getSuffix();
    Node nodeElement;
    if (elementsByKey.containsKey(key)){
      nodeElement = elementsByKey.get(key);
      if (reportTable.type == 1){
        if (XmlDocument.getNodeName(nodeElement).equals("componentElement")){
          Node nodeReportElement = XmlDocument.getChild(nodeElement,"reportElement");
          // The table's width is read from the template element, so a non-numeric width attribute
          // makes parseInt throw here.
          reportTable.setWidth(Integer.parseInt(XmlDocument.getAttribute(nodeReportElement,"width")));
          Node nodeTable = XmlDocument.getChild(nodeElement,"jr:table");
          if (nodeTable != null) {
            List<Node> nodeChildren = XmlDocument.getChildElements(nodeTable);
            // Existing columns and column groups are removed so the columns built below replace
            // them, and the datasetRun is rebound to this table's sub-dataset and data path.
            for (int i=0; i<nodeChildren.size(); i++){
              String nodeName = XmlDocument.getNodeName(nodeChildren.get(i));
              if (nodeName.equals("jr:column")){

                XmlDocument.removeNode(nodeChildren.get(i));
              }else if (nodeName.equals("jr:columnGroup")){
                XmlDocument.removeNode(nodeChildren.get(i));

              }else if (nodeName.equals("datasetRun")){
                XmlDocument.setAttribute(nodeChildren.get(i),"subDataset", "subdata_"+reportTable.datasetId);
                Node nodeExpression = XmlDocument.getChild(nodeChildren.get(i),"dataSourceExpression");
                XmlDocument.setNodeText(nodeExpression, "((net.sf.jasperreports.engine.data.JRXmlDataSource)$P{REPORT_DATA_SOURCE}).dataSource(\"/reportset/"+reportTable.id+"/data\")",true);
              }
            }
            int xPos = 0;
            int yPos = 0;
            List<List<ReportCell>> rows = reportTable.getRows();
            // The last row is the lowest header level, the one directly above the data; an empty
            // row list makes this get throw.
            List<ReportCell> lastRow = rows.get(rows.size()-1);
            ReportCell cell;
            // Row 0's height is used for every header and detail cell of every column.
            int rowHeight = reportTable.getRowHeight(0);
            for (int i=0; i<reportTable.columnCount; i++){
              int w = reportTable.getColumnWidth(i);
              Node nodeColumn = XmlDocument.appendElement(nodeTable,"jr:column");
              XmlDocument.setAttribute(nodeColumn,"width",Integer.toString(w));
              Node nodeHeader = XmlDocument.appendElement(nodeColumn,"jr:columnHeader");
              XmlDocument.setAttribute(nodeHeader,"height",Integer.toString(rowHeight));
              Node staticText = XmlDocument.appendElement(nodeHeader,"staticText");
              Node nodeElem = XmlDocument.appendElement(staticText,"reportElement");
              if (lastRow.get(i).styleName!= null){
                XmlDocument.setAttribute(nodeElem,"style",reportTable.id+"_"+lastRow.get(i).styleName);
              }
              XmlDocument.setAttribute(nodeElem,"x",Integer.toString(xPos));
              XmlDocument.setAttribute(nodeElem,"y",Integer.toString(yPos));
              XmlDocument.setAttribute(nodeElem,"width",Integer.toString(w));
              XmlDocument.setAttribute(nodeElem,"height",Integer.toString(rowHeight));
              Node node;
              node = XmlDocument.appendElement(staticText,"text");
              // Header text comes from header row rowCount-1, which matches lastRow when rowCount
              // equals the number of rows.
              XmlDocument.setNodeText(node, reportTable.getHeaderCell(reportTable.rowCount-1,i).text, true);
              Node nodeDetail = XmlDocument.appendElement(nodeColumn,"jr:detailCell");
              XmlDocument.setAttribute(nodeDetail,"height",Integer.toString(rowHeight));
              Node nodeField = XmlDocument.appendElement(nodeDetail,"textField");
              Node nodeElement2 = XmlDocument.appendElement(nodeField,"reportElement");
              XmlDocument.setAttribute(nodeElement2,"x",Integer.toString(xPos));
              XmlDocument.setAttribute(nodeElement2,"y",Integer.toString(yPos));
              XmlDocument.setAttribute(nodeElement2,"width",Integer.toString(w));
              XmlDocument.setAttribute(nodeElement2,"height",Integer.toString(rowHeight));
              // The detail style is taken from getCell(0, i) and applied to the column's single
              // detail cell, which repeats for every data row.
              cell = reportTable.getCell(0, i);
              if (cell != null){
                if (cell.styleName != null){
                  XmlDocument.setAttribute(nodeElement2,"style",reportTable.id+"_"+cell.styleName);
                }
              }
              // The first repeatColumns columns hide repeated values, e.g. with repeatColumns 2
              // columns 1 and 2 print a value only when it differs from the row above.
              if (i<reportTable.repeatColumns){
                XmlDocument.setAttribute(nodeElement2,"isPrintRepeatedValues","false");
                XmlDocument.setAttribute(nodeElement2,"mode","Transparent");
                XmlDocument.setAttribute(nodeElement2,"positionType","Float");
              }
              node = XmlDocument.appendElement(nodeField,"textFieldExpression");
              // Expressions use the field names addFields creates: column 0 reads $F{text}, column
              // 1 reads $F{text2}.
              XmlDocument.setNodeText(node, "$F{text"+(i==0 ? "" : i+1) + "}", true);
              // The bottom header cell remembers its column so the group built above it can adopt
              // that node.
              lastRow.get(i).setNode(nodeColumn);
            }
            // Higher header levels become nested column groups only when there is more than one
            // row and spans are set.
            if (rows.size()>1) {
              if (reportTable.spans != null){
                for (int k=0; k<reportTable.spans.size(); k++){
                  CellSpan span = reportTable.spans.get(k);
                  // A span is applied only when both its rows lie below rowCount; its top-left
                  // cell records the sizes and the rest are covered. E.g. row 0, columns 1 to 2
                  // gives cell (0,1) colSpan 2 and covers (0,2).
                  if (span.startRow< reportTable.rowCount && span.endRow <reportTable.rowCount) {
                    for (int i=span.startRow;i<span.endRow+1; i++){
                      for (int j=span.startCol;j<span.endCol+1; j++){
                        cell = rows.get(i).get(j);
                        if (j==span.startCol && i==span.startRow){
                          cell.covered = false;
                          cell.rowSpan = span.endRow-span.startRow+1;
                          cell.colSpan = span.endCol-span.startCol+1;
                          cell.span = span;
                        }else {
                          cell.covered = true;
                        }
                      }
                    }
                  }
                }
                int sum;
                // Groups are built bottom-up, from the row above the last one to row 0, so each
                // group wraps nodes already made for the row below; covered cells make no group.
                for (int i=rows.size()-2; i>=0; i--){
                  List<ReportCell> row = rows.get(i);
                  List<ReportCell> row2 = rows.get(i+1);
                  for (int j=0;j<row.size(); j++){
                    cell = row.get(j);
                    ReportCell cell2 = row2.get(j);
                    if (!cell.covered){
                      sum = 0;
                      // A cell spanning columns 1 to 2 with widths 80 and 60 gets a group 140
                      // wide; otherwise the group is as wide as its own column.
                      if (cell.span != null && cell.span.startCol<cell.span.endCol){
                        sum = reportTable.getWidthSum(cell.span.startCol, cell.span.endCol);
                      }else {
                        sum=reportTable.getColumnWidth(j);
                      }
                      // Inserting before the node of the cell below keeps the group where that
                      // column stood; the nodes of the row below are then moved into it.
                      Node nodeColumnGroup = XmlDocument.createElementBefore(nodeTable,"jr:columnGroup",cell2.getNode());
                      // Storing the group on the cell lets the next row up nest it in turn.
                      cell.setNode(nodeColumnGroup);
                      XmlDocument.setAttribute(nodeColumnGroup,"width",Integer.toString(sum));
                      Node nodeHeader = XmlDocument.appendElement(nodeColumnGroup,"jr:columnHeader");
                      XmlDocument.setAttribute(nodeHeader,"height",Integer.toString(rowHeight));
                      Node staticText = XmlDocument.appendElement(nodeHeader,"staticText");
                      Node nodeElem = XmlDocument.appendElement(staticText,"reportElement");
                      XmlDocument.setAttribute(nodeElem,"x","0");
                      XmlDocument.setAttribute(nodeElem,"y","0");
                      XmlDocument.setAttribute(nodeElem,"width",Integer.toString(sum));
                      XmlDocument.setAttribute(nodeElem,"height",Integer.toString(rowHeight));
                      if (cell.styleName != null){
                        XmlDocument.setAttribute(nodeElem,"style",reportTable.id+"_"+cell.styleName);
                      }
                      Node node;
                      node = XmlDocument.appendElement(staticText,"text");
                      XmlDocument.setNodeText(node, cell.text, true);
                      // A spanning cell adopts the node of every column it spans in the row below;
                      // any other cell adopts only the node directly below it.
                      if (cell.span != null && cell.span.startCol<cell.span.endCol){
                        for (int k=cell.span.startCol; k<cell.span.endCol+1; k++){
                          Node nd = row2.get(k).getNode();
                          if (nd != null) {
                            XmlDocument.appendChild(nodeColumnGroup, nd);
                          }
                        }
                      }else {
                        Node nd = row2.get(j).getNode();
                        if (nd != null) {
                          XmlDocument.appendChild(nodeColumnGroup, nd);
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }

      }else if (reportTable.type == 2) {
        if (XmlDocument.getNodeName(nodeElement).equals("image")) {
          Node nodeExpression = XmlDocument.getChild(nodeElement,"imageExpression");
          if (nodeExpression != null) {
            // The image path is the image directory plus the escaped image name, with a slash
            // added only when missing; e.g. /img and pie.png give "/img/pie.png".
            XmlDocument.setNodeText(nodeExpression, "\"" + ReportSettings.imageDir + (ReportSettings.imageDir.endsWith("/")?"":"/")+ escapeJavaString(reportTable.imageName)+ "\"",true);
          }
        }
      }
    }

  }


  /**
   * Adds a code and a text field per column: column 0 gets code and text read from column_0/code
   * and column_0/text, column 1 gets code2 and text2 from column_1/code and column_1/text.
   */
  private void addFields(Node nodeDataset, ReportTable reportTable){
    for (int i=0; i<reportTable.columnCount; i++){
      for (int k=0; k<2; k++){
        Node nodeField = XmlDocument.appendElement(nodeDataset,"field");
        XmlDocument.setAttribute(nodeField,"name",(k==0 ? "code" : "text") + (i==0 ? "" : i+1));
        XmlDocument.setAttribute(nodeField,"class","java.lang.String");
        Node nodeFieldDescription = XmlDocument.appendElement(nodeField,"fieldDescription");
        XmlDocument.setNodeText(nodeFieldDescription, "column_"+i + "/" + (k==0 ? "code" : "text"),true);

      }
    }
  }

  /**
   * Walks the children of nodeParent depth first, recursing into every element except property,
   * parameter and subreport ones, so keyed elements and static text are found in every band.
   */
  private void processNodes(Connection connection, UserContext userContext,ContentService contentService,
                            Node nodeParent, List<ReportTable> reportTableList,
                            Map<String,ReportTable> reportTableByTag, Map<String,String> parsedParameterValues, boolean isDashboard) throws Exception{
    List<Node> nodes = XmlDocument.getChildElements(nodeParent);
    int i;
    Node nodeReportElement, node;
    for (i=0; i<nodes.size(); i++){
      String nodeName = XmlDocument.getNodeName(nodes.get(i));
      if ((nodeName.equals("componentElement") || nodeName.equals("image") )) {
        nodeReportElement = XmlDocument.getChild(nodes.get(i),"reportElement");
        if (nodeReportElement != null) {
          String key= XmlDocument.getAttribute(nodeReportElement,"key");
          // Only the first element with a given key is recorded and left as is; elements with no
          // key, or with a key already seen, get their image path rewritten below.
          if (key == null || key.equals("") || elementsByKey.containsKey(key)){
            node = XmlDocument.getChild(nodes.get(i), "imageExpression");
            if (node != null) {
              String s = XmlDocument.getNodeText(node);
              // The expression is taken as a quoted string literal, and the quotes are stripped to
              // get the plain path.
              if (s.startsWith("\"")) {
                s = s.substring(1);
              }
              if (s.endsWith("\"")) {
                s = s.substring(0, s.length()-1);
              }
              if (isDashboard){
                // For dashboards only the file name is kept, cutting after the last doubled
                // backslash and then after the last slash; e.g. C:\\img\\logo.png becomes
                // logo.png.
                if (s.indexOf("\\\\")>-1){
                  s = s.substring(s.lastIndexOf("\\\\")+2);
                }
                if (s.lastIndexOf("/")>-1){
                  s = s.substring(s.lastIndexOf("/")+1);
                }
                // The name is looked up under /DashboardResources/; when found, its content is
                // saved into the resource directory with the extension of its content name.
                MetaObject imageObject = contentService.resolveObjectPath(connection, userContext, "/DashboardResources/"+s, 86);
                if (imageObject != null){
                  String ext = imageObject.contentName;
                  // The extension is the text after the last dot, e.g. chart.png gives png; a name
                  // with no dot is used whole.
                  if (ext.indexOf(".")>-1){
                    ext = ext.substring(ext.lastIndexOf(".")+1);
                  }
                  String fileName = ReportSettings.saveResource(connection, userContext, contentService, ReportSettings.resourceDir, imageObject.uid, ext);
                  String imageFile = ReportSettings.resourceDir+"/"+fileName;

                  File f = new File(imageFile);
                  // When the saved file is not there, the expression keeps its old text.
                  if (f.exists() ){
                    String ss = f.getAbsolutePath();
                    // Backslashes are doubled for the quoted string expression
                    ss = escapeJavaString(ss);
                    XmlDocument.setNodeText(node,"\""+ss+"\"", true);
                  }
                }
              }else {
                // Outside dashboards the stripped path is resolved against the resource directory
                // and replaced only when that file exists.
                String imageFile = ReportSettings.resourceDir+"/"+s;

                File f = new File(imageFile);
                if (f.exists() ){
                  String ss = f.getAbsolutePath();
                  ss = escapeJavaString(ss);
                  XmlDocument.setNodeText(node,"\""+ss+"\"", true);
                }
              }

            }
          }else {
            this.elementsByKey.put(key, nodes.get(i));
          }
        }
      }else if(nodeName.equals("staticText")){
        Node nodeText = XmlDocument.getChild(nodes.get(i),"text");
        if (nodeText != null){
          String s = XmlDocument.getNodeText(nodeText);
          // Text without the prefix is written back unchanged.
          if (s.indexOf(PLACEHOLDER_PREFIX)>-1){
            s = this.replacePlaceholders(s, reportTableList, reportTableByTag, parsedParameterValues);
          }
          XmlDocument.setNodeText(nodeText,s,true);
        }

      }
      if (nodeName.equals("property")) {
        String propName = XmlDocument.getAttribute(nodes.get(i),"name");
        String propValue = XmlDocument.getAttribute(nodes.get(i),"value");
        properties.put(propName,  propValue);
      }else if (nodeName.equals("parameter")) {
        String parameterName = XmlDocument.getAttribute(nodes.get(i),"name");
        // SUBREPORT_DIR's default becomes the output directory, where writeXml saves the
        // subreports and compileAndFill compiles them.
        if (parameterName.equals("SUBREPORT_DIR")){
          node = XmlDocument.getChild(nodes.get(i),"defaultValueExpression");
          if (node != null) {
            String s = XmlDocument.getNodeText(node);
            String s1 = outputDir;
            if (FileUtil.isWindows()){
              // On Windows slashes become backslashes, then each backslash is doubled for the Java
              // string literal, e.g. C:/out/ becomes C:\\out\\.
              s1 = outputDir.replaceAll("/","\\\\");
              s1 = s1.replaceAll("\\\\","\\\\\\\\");
            }
            XmlDocument.setNodeText(node,"\""+s1+"\"", true);
          }
        }
      }else if (nodeName.equals("subreport")) {
        node = XmlDocument.getChild(nodes.get(i),"subreportExpression");
        if (node != null) {
          String s = XmlDocument.getNodeText(node);
          // The file name in the expression is swapped for the generated name, e.g.
          // $P{SUBREPORT_DIR} + "detail.jasper" then points at that name plus .jasper.
          String subreportFile = extractSubreportName(s);
          String subReportName = NumberParser.newId();
          // The subreport's parameter presets are the parsed values, not this template's
          // parameterValues.
          ReportTemplate template = new ReportTemplate(this.sourceDir,this.outputDir,subreportFile,subReportName,parsedParameterValues);
          template.load(connection, userContext, contentService, reportTableList,reportTableByTag, parsedParameterValues,isDashboard);
          s = s.replace(subreportFile,template.reportName);
          XmlDocument.setNodeText(node,s,true);
          subreports.add(template);
        }
      }else {
        this.processNodes(connection, userContext, contentService, nodes.get(i), reportTableList,reportTableByTag, parsedParameterValues,isDashboard);
      }
    }
  }

  /**
   * A body with parentheses is a cell reference letter(row,col,tag): h reads a header cell, any
   * other letter or none reads a data cell. Without parentheses it is looked up as a parameter,
   * then in each table's values with the first match winning. Anything unresolved yields an empty
   * string.
   */
  private String resolveReference(String reference, List<ReportTable> reportTableList, Map<String,ReportTable> reportTableByTag,Map<String,String> parsedParameterValues){
    String result="";
    int p = reference.indexOf("(");
    int q = -1;
    if (p>-1){
      q = reference.indexOf(")",p);
    }
    if (p>-1 && q>-1){
      String type = "c";
      // The type is only the first character, and stays c when the body starts with the
      // parenthesis.
      if (p>0){
        type = reference.substring(0,1);
      }
      String rc =reference.substring(p+1,q);
      if (rc != null && !rc.equals("") && rc.indexOf(",")>-1){
        String[] st = rc.split(",");
        for (p=0; p<st.length; p++){
          st[p] = st[p].trim();
         }
        String reportTableTag = "0";
        // All three parts are needed; e.g. h(0,2,3) reads header row 0, column 2 of the table
        // tagged 3, while (0,2) resolves to nothing.
        if (st.length>2){
          int temp = NumberParser.parseInt(st[2]);
          // A tag that parses to zero or more is rewritten from the parsed integer; otherwise its
          // raw text is the tag, e.g. sales.
          reportTableTag = temp>-1 ? Integer.toString(temp) : st[2];
        }
        if (st.length>2){
          int col = NumberParser.parseInt(st[1]);
          int row = NumberParser.parseInt(st[0]);
          if (row >-1 && col >-1){
            if (reportTableByTag.containsKey(reportTableTag)){
              ReportTable table = reportTableByTag.get(reportTableTag);
              if (type.equals("h")){
                ReportCell cell = table.getHeaderCell(row,col);
                if (cell != null){
                  result = cell.text;
                }
              }else {
                ReportCell cell = table.getCell(row,col);
                if (cell != null){
                  result = cell.text;
                }
              }
            }
          }
        }

      }
    }else {
      if (parsedParameterValues.containsKey(reference)){
        result = parsedParameterValues.get(reference);
      }else {
        for (int i = 0; i<reportTableList.size(); i++){
          ReportTable table = reportTableList.get(i);
          if (table.values.containsKey(reference)){
            result = table.values.get(reference);
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * Rebuilds s left to right, replacing each #R{...} with its resolved value; e.g. Total
   * #R{h(0,1,2)} in #R{region} gives Total, the header text, in and the region value. An opening
   * with no closing brace is copied unchanged with the rest of the text.
   */
  private String replacePlaceholders(String s, List<ReportTable> reportTableList, Map<String,ReportTable> reportTableByTag, Map<String,String> parsedParameterValues){
    String result = "";
    int bi = s.indexOf(PLACEHOLDER_PREFIX);
    int ei;
    if (bi> -1){
      while (bi > -1){
        result = result + s.substring(0, bi);
        ei = s.indexOf("}", bi + 1);
        if (ei > -1) {
          String ref = s.substring(bi + PLACEHOLDER_PREFIX.length(), ei);
          String subValue = this.resolveReference(ref, reportTableList,reportTableByTag, parsedParameterValues);
          result = result + subValue;
          s = s.substring(ei + 1);
          bi = s.indexOf(PLACEHOLDER_PREFIX);
          if (bi<0){
            result = result + s;
            bi = -1;
          }
        }else {
          result = result + s;
          bi =-1;
        }
      }
    }else {
      result = s;
    }
    return result;
  }

  /**
   * Saves this template under outputDir by its report name, then each subreport, so every renamed
   * subreport reference has a file.
   */
  public void writeXml(){
    File f =new File(outputDir+"/"+this.reportName+".jrxml");
    xmlDocument.save(f);

    for (int i=0; i<subreports.size(); i++){
      subreports.get(i).writeXml();
    }

  }

  /**
   * Makes a value fit inside a double-quoted Java string expression by escaping backslashes,
   * quotes, newlines and carriage returns, e.g. C:\dir becomes C:\\dir. A null value turns into
   * the text null through String.valueOf.
   */
  private static String escapeJavaString(String value){
    String text = String.valueOf(value);
    StringBuilder sb = new StringBuilder(text.length() + 8);
    for (int i = 0; i < text.length(); i++){
      char c = text.charAt(i);
      switch (c){
        case '\\': sb.append("\\\\"); break;
        case '"': sb.append("\\\""); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Takes the last term of a concatenated expression and strips its quotes and .jasper, e.g.
   * $P{SUBREPORT_DIR} + "detail.jasper" gives detail. With no plus sign the whole expression comes
   * back unchanged.
   */
  private String extractSubreportName(String s){
    String result = s;
    int p = result.lastIndexOf("+");
    if (p>-1){
      result = result.substring(p+1).trim();
      if (result.startsWith("\"")&& result.endsWith("\"")){
        result = result.substring(1,result.length()-1);
        if (result.endsWith(".jasper")){
          result = result.substring(0,result.lastIndexOf("."));
        }
      }
    }
    return result;
  }

  /**
   * Subreports are compiled and filled first, then this report; outputDir is concatenated without
   * a separator here, so it must end with one. Each report is filled from a new JRXmlDataSource
   * over the same DOM, and the fill writes a .jrprint file beside the .jasper file.
   */
  public void compileAndFill(Document dom,Map<String, Object> parameters) throws Exception{
    String s = this.reportName;
    final String inputFile = this.outputDir + s + ".jrxml";
    if (this.subreports.size()>0){
      for (int i=0; i<subreports.size(); i++){
        subreports.get(i).compileAndFill(dom, parameters);
      }
    }
    JasperCompileManager.compileReportToFile(inputFile, this.outputDir + s + ".jasper");
    JRXmlDataSource dataSource = new JRXmlDataSource(dom);
    JasperFillManager.fillReportToFile(this.outputDir + s + ".jasper", parameters, dataSource);
    LOGGER.info(">> Document template is loaded");
  }

  /**
   * Deletes the .jasper and .jrprint files from compileAndFill, for this report and recursively
   * for its subreports; the .jrxml files from writeXml stay.
   */
  public void deleteCompiled(){
    String s = this.reportName;
    FileUtil.deleteFile(this.outputDir + s + ".jasper");
    FileUtil.deleteFile(this.outputDir + s + ".jrprint");
    for (int i=0; i<this.subreports.size(); i++){
      subreports.get(i).deleteCompiled();
    }
  }

}
