package com.velradex.office.export;

import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.platform.office.export.model.ReportSettings;
import com.velradex.platform.office.export.model.ReportTable;
import com.velradex.rpc.igcServer;
import com.velradex.util.XmlDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads the report data of a template export into the tables and named values the template
 * placeholders refer to. The data is a /reportset document:
 * <pre>
 * &lt;reportset&gt;
 *   &lt;param name='title'&gt;Sales 2026&lt;/param&gt;     a named value (#p(title)#, #R{title}, a Jasper parameter)
 *   &lt;sales type='1'&gt;...&lt;/sales&gt;                  a table (see ReportTable), read by Jasper at /reportset/sales/data
 *   &lt;chart type='2'&gt;&lt;image ext='png'&gt;Base64&lt;/image&gt;&lt;/chart&gt;   a chart image
 * &lt;/reportset&gt;
 * </pre>
 */
public class TemplateBase {

  protected igcServer server;

  public ContentService contentService;

  /** The report data used when prepareReportData is given none (the request's data document). */
  public Node reportData;

  public TemplateBase(igcServer theServer) {
    this.server = theServer;
    String root = theServer.appRoot + (theServer.appRoot.endsWith("/") ? "" : "/");
    ReportSettings.imageDir = root + "template/temp";
    ReportSettings.resourceDir = root + "template/jasper";
  }

  /**
   * Fills the tables in document order (repeatedTables), the tables by position ("0", "1", …)
   * and by id (fixedTables) and the named values (placeholders). A chart image is written to
   * ReportSettings.imageDir as downloadId_id.ext. appPath names the report the data belongs to.
   */
  public void prepareReportData(Connection connection, ContentService contentService, Node data, UserContext userContext, String appPath,
      ArrayList<ReportTable> repeatedTables, HashMap<String,ReportTable> fixedTables, HashMap<String,String> placeholders, String downloadId) throws Exception {
    if (data == null) {
      data = reportData;
    }
    if (data instanceof Document) {
      data = ((Document) data).getDocumentElement();
    }
    if (data == null || !"reportset".equals(XmlDocument.getNodeName(data))) {
      throw new Exception("No report data (reportset) to export");
    }
    int index = 0;
    for (Node node : XmlDocument.getChildElements(data)) {
      if (XmlDocument.getNodeName(node).equals("param")) {
        placeholders.put(XmlDocument.getAttribute(node, "name"), XmlDocument.getNodeText(node));
        continue;
      }
      ReportTable table = new ReportTable(node);
      Node imageNode = XmlDocument.getChild(node, "image");
      if (table.type == 2 && imageNode != null) {
        String ext = XmlDocument.getAttribute(imageNode, "ext").replaceAll("[^A-Za-z0-9]", "");
        table.imageName = downloadId + "_" + table.id + "." + (ext.equals("") ? "png" : ext);
        byte[] image = ContentService.decodeBase64Bytes(XmlDocument.getNodeText(imageNode).trim());
        File file = new File(ReportSettings.imageDir, table.imageName);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
          out.write(image);
        } finally {
          out.close();
        }
      }
      repeatedTables.add(table);
      fixedTables.put(Integer.toString(index++), table);
      fixedTables.put(table.id, table);
    }
  }
}
