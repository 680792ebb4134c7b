/*
 * Turns one export request into a stored download file and answers its download id. A non-empty
 * jasper value selects the Jasper path: TemplateBase fills the tables and named values from doc2,
 * ReportTemplate is loaded, given the tables, written, compiled and filled, and exportPrint
 * converts the print into the chosen format. Otherwise the office template path hands the work to
 * TemplateExporter and reads the download id from its answer. Both paths end by inserting an
 * igclexp row. One IGCBASE connection is taken for the whole request and released in the finally
 * block. Any failure is answered through formatError with code 900.
 */
package com.velradex.office.export;

import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.platform.office.export.model.ReportTable;
import com.velradex.rpc.igcServer;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.oasis.JROdsExporter;
import net.sf.jasperreports.engine.export.oasis.JROdtExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRPptxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Serves RequestHandler.REQUEST_EXPORT: exports report data through a template into
 * repository/&lt;download id&gt; with its igclexp row, which ContentRequestHandler.downloadFile serves.
 * doc1 is &lt;smsg&gt;&lt;info .../&gt;&lt;/smsg&gt; with either tmplname (or tmpluid) of an office template
 * under template/office (TemplateExporter), or jasper, the name of template/jasper/&lt;jasper&gt;.jrxml,
 * and format (pdf, xlsx, docx, pptx, odt, ods, rtf, csv; default pdf) (ReportTemplate). No xls: JasperReports'
 * xls exporter needs a newer POI than the 3.17 TemplateExporter is written for.
 * Optional: name (the download name), uid and path (the report), dashboard ('T').
 * doc2 is the report data, a /reportset document (see TemplateBase).
 * The answer is &lt;smsg&gt;&lt;info status='complete' downloadurl='&lt;download id&gt;'/&gt;&lt;/smsg&gt;.
 */
public class TemplateExportHandler extends ContentService {

  private static final Logger LOGGER = LoggerFactory.getLogger(TemplateExportHandler.class);

  /**
   * This list only rejects an unknown format before any file is written; it has to match the cases
   * of exportPrint, whose default throws.
   */
  private static final List<String> JASPER_FORMATS = Arrays.asList("pdf", "xlsx", "docx", "pptx", "odt", "ods", "rtf", "csv");

  public TemplateExportHandler(igcServer server, String userName, Integer requestCode, String doc1, String doc2,
                               boolean flag, HttpSession session, boolean forceCheck) {
    super(server, userName, requestCode, doc1, doc2, flag, false, session, forceCheck);
  }

  public String exportReport() {
    Connection connection = null;
    String response;
    try {
      // Both documents are parsed and checked before a connection is taken, so these early returns
      // leave nothing for the finally block to release.
      Node infoNode = new XmlDocument(doc1).selectNode("/smsg/info");
      XmlDocument dataDoc = new XmlDocument(doc2);
      if (infoNode == null || dataDoc.hasError) {
        return formatError(900, "Invalid export request", null);
      }
      Properties info = XmlDocument.toProperties(infoNode);
      UserContext user = lookupUser(server, userName, session);
      if (user == null) {
        return formatError(900, "Unknown user " + userName, null);
      }
      // The root gets a trailing slash, so for example "/srv/app" becomes "/srv/app/" before
      // "template/jasper/" and "repository/" are appended.
      String root = server.appRoot + (server.appRoot.endsWith("/") ? "" : "/");
      String jasper = info.getProperty("jasper", "");
      String downloadId;
      String fext;
      String lname;
      connection = server.dbManager.getConnection("IGCBASE");
      // A non-empty jasper wins even when tmplname or tmpluid are also given.
      if (!jasper.equals("")) {
        // The format is lowercased, so "PDF" is accepted; when it is missing, pdf is used.
        String format = info.getProperty("format", "pdf").toLowerCase();
        String jasperDir = root + "template/jasper/";
        File templateFile = new File(jasperDir + jasper + ".jrxml");
        if (!JASPER_FORMATS.contains(format)) {
          return formatError(900, "Unknown export format: " + format, null);
        }
        // The format is checked first, so an unknown format is reported even for a missing
        // template. Both checks run before any data or image is written.
        if (!TemplateExporter.isInsideFolder(jasperDir, templateFile.getPath()) || !templateFile.isFile()) {
          return formatError(900, "Template not found: " + jasper, null);
        }
        TemplateBase base = new TemplateBase(server);
        // This one id names the chart images, the temp print file, the repository file and the
        // igclexp row.
        downloadId = NumberParser.newId();
        ArrayList<ReportTable> tables = new ArrayList<ReportTable>();
        HashMap<String,ReportTable> tablesByTag = new HashMap<String,ReportTable>();
        HashMap<String,String> values = new HashMap<String,String>();
        // This fills tables, tablesByTag and values from doc2 and writes chart images as
        // downloadId_id.ext.
        base.prepareReportData(connection, this, dataDoc.document, user, info.getProperty("path"), tables, tablesByTag, values, downloadId);
        String tempDir = root + "template/temp/";
        ReportTemplate template = new ReportTemplate(jasperDir, tempDir, jasper, downloadId, values);
        try {
          // The dashboard flag is true only for exactly "T".
          template.load(connection, user, this, tables, tablesByTag, values, "T".equals(info.getProperty("dashboard")));
          template.applyTables(tables);
          template.writeXml();
          template.compileAndFill(dataDoc.document, new HashMap<String,Object>());
          // The print is read from tempDir/downloadId.jrprint. The result goes to
          // repository/downloadId with no extension; the extension is kept in fext.
          exportPrint(tempDir + downloadId + ".jrprint", format, new File(root + "repository/" + downloadId));
        } finally {
          // This runs even when loading, filling or exporting throws. The exception still reaches
          // the outer catch.
          template.deleteCompiled();
        }
        fext = format;
        // The download name defaults to the Jasper template name.
        lname = info.getProperty("name", jasper);
      } else {
        String tmplname = info.getProperty("tmplname", "");
        // The request needs at least one of tmplname and tmpluid.
        if (tmplname.equals("") && info.getProperty("tmpluid", "").equals("")) {
          return formatError(900, "No template named", null);
        }
        TemplateExporter exporter = new TemplateExporter(server);
        // The data travels through reportData, which TemplateBase.prepareReportData falls back to
        // when it is given no data node.
        exporter.reportData = dataDoc.document;
        String result = exporter.exportTemplate(server, this, connection, user, info, info.getProperty("path"), null);
        downloadId = XmlDocument.getAttribute(new XmlDocument(result).selectNode("/smsg/info"), "downloadurl");
        // The extension is whatever follows the last dot, lowercased. For example "Sales.Q1.XLSX"
        // gives "xlsx". It is empty when tmplname has no dot or when only tmpluid was given.
        fext = tmplname.indexOf(".") > -1 ? tmplname.substring(tmplname.lastIndexOf(".") + 1).toLowerCase() : "";
        lname = info.getProperty("name", tmplname);
      }
      // There is one row per export: owner userId, report uid (null when uid is absent), download
      // name, extension and mdate in epoch milliseconds.
      PreparedStatement pstmt = connection.prepareStatement("INSERT INTO igclexp (luid, iuid, mid, lname, fext, mdate) VALUES (?, ?, ?, ?, ?, ?)");
      try {
        pstmt.setString(1, downloadId);
        pstmt.setString(2, user.userId);
        pstmt.setString(3, info.getProperty("uid"));
        pstmt.setString(4, lname);
        pstmt.setString(5, fext);
        pstmt.setLong(6, System.currentTimeMillis());
        pstmt.executeUpdate();
      } finally {
        pstmt.close();
      }
      response = "<smsg><info status='complete' downloadurl='" + downloadId + "'/></smsg>";
    } catch (Exception e) {
      LOGGER.error("error on template export", e);
      // Exceptions from either path, and from the insert, are logged and answered with their
      // message.
      response = formatError(900, e.getMessage(), e);
    } finally {
      if (connection != null) {
        // The connection is released on every path that took one, including the error answer.
        server.dbManager.releaseConnection("IGCBASE", connection);
      }
    }
    return response;
  }

  /**
   * Exports the filled report (a .jrprint file) to the format with the JasperReports exporter of
   * that format.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private static void exportPrint(String printFile, String format, File outputFile) throws Exception {
    // rtf and csv go through a character writer in UTF-8. The other formats go to a byte stream on
    // the same file.
    Exporter exporter;
    boolean text = false;
    switch (format) {
      case "pdf": exporter = new JRPdfExporter(); break;
      case "xlsx": exporter = new JRXlsxExporter(); break;
      case "docx": exporter = new JRDocxExporter(); break;
      case "pptx": exporter = new JRPptxExporter(); break;
      case "odt": exporter = new JROdtExporter(); break;
      case "ods": exporter = new JROdsExporter(); break;
      case "rtf": exporter = new JRRtfExporter(); text = true; break;
      case "csv": exporter = new JRCsvExporter(); text = true; break;
      // This is reached only if exportPrint is called with a format outside JASPER_FORMATS.
      default: throw new IllegalArgumentException("Unknown export format: " + format);
    }
    exporter.setExporterInput(new SimpleExporterInput(new File(printFile)));
    exporter.setExporterOutput(text ? new SimpleWriterExporterOutput(outputFile, "UTF-8") : new SimpleOutputStreamExporterOutput(outputFile));
    exporter.exportReport();
  }
}
