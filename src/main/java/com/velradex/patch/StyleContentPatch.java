/*
 * Adds a LineNumber item style to the default report style of each mtu value found in igcmts, when
 * that style lacks one. applyStyleFix handles the connection and the checkVersion guard, returning
 * early on a positive result. convertMtsStyles then collects the distinct values and calls
 * convertReportStyle for each one. That method joins the stored ReportStyle chunks from
 * igcappoption, decodes and parses them, and appends the missing style element. When something
 * changed, it raises pstatus on the old rows and inserts the re-encoded content as new
 * 1000-character chunks with pstatus 1.
 */
package com.velradex.patch;

import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;
import com.velradex.content.ContentService;
import com.velradex.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class StyleContentPatch extends PatchBase {

    private static final Logger log = LoggerFactory.getLogger(StyleContentPatch.class);

    public static final double fromVersion = 3.11;

    public static final double toVersion = 3.11;

    public static final String DESCRIPTION = "** Apply patch for bug 3.1.1 style content.";

    public StyleContentPatch(igcServer mAgent) {
        super(mAgent);
    }

    public void applyStyleFix(Connection conn, int dbType, String appDir) {
        boolean openConn = false;
        log.info(DESCRIPTION);
        if (conn == null) {
            openConn = true;
            conn = openConnection();
            double version = checkVersion(conn, fromVersion, toVersion);
            if (version > 0) {
                try {
                    if (conn != null) {
                        conn.close();
                        conn = null;
                    }
                } catch (Exception ex) {
                    log.error("error on fix content", ex);
                }
                return;
            }
        }
        try {
            convertMtsStyles(conn, dbType);
            recordFixVersionMdate(conn, fromVersion);
        } catch (Exception ex) {
            log.error("error on fix content", ex);
        }
        if (openConn) {
            try {
                if (conn != null) {
                    conn.close();
                    conn = null;
                }
            } catch (Exception ex) {
                log.error("error on fix content", ex);
            }
        }
    }

    /**
     * The whole mtu list is read and its statement closed before any conversion starts, so the
     * queries in convertReportStyle do not overlap this one on the same connection.
     */
    private void convertMtsStyles(Connection conn, int dbType) throws Exception {
        PreparedStatement pst = null;
        ResultSet rs = null;
        String sql = "SELECT DISTINCT mtu FROM igcmts";
        String sqlX = sql;
        pst = conn.prepareStatement(sqlX);
        rs = pst.executeQuery();
        List<String> mtss = new ArrayList<String>();
        while (rs.next() == true) {
            mtss.add(rs.getString("mtu"));
        }
        rs.close();
        rs = null;
        pst.close();
        pst = null;
        // An empty igcmts leaves nothing to convert and touches no style rows.
        if (mtss.size() > 0) {
            for (int i = 0; i < mtss.size(); i++) {
                log.info(">> fix mts content : " + mtss.get(i));
                // An exception for one value ends the loop, so later values are not converted and
                // the fix version is not recorded.
                convertReportStyle(conn, mtss.get(i));
            }
        }
    }

    private void convertReportStyle(Connection conn, String mts) throws Exception {
        PreparedStatement pst = null;
        ResultSet rs = null;
        // Only rows with pstatus=1 are read, in seq order, so concatenating their content rebuilds
        // the current stored style.
        String sql = "SELECT content, seq, pstatus FROM igcappoption WHERE optype='ReportStyle' AND pstatus=1 AND mts=? ORDER BY mts, seq";
        String sqlX = sql;
        pst = conn.prepareStatement(sqlX);
        pst.setString(1, mts);
        rs = pst.executeQuery();
        StringBuilder content = new StringBuilder();
        while (rs.next() == true) {
            content.append(rs.getString("content"));
        }
        rs.close();
        rs = null;
        pst.close();
        pst = null;
        String style = content.toString();
        // An mts with no current ReportStyle rows yields an empty string and is skipped; style
        // cannot be null here because it comes from a StringBuilder.
        if (!(style == null || style.equals(""))) {
            // Stored content is encoded, so it is decoded before XML parsing and re-encoded with
            // encodeCompressed before it is saved.
            style = ContentService.decodeContent(style);
            boolean changed = false;
            XmlDocument xdoc = new XmlDocument(style);
            Node item = xdoc.selectNode("/item/Styles/Default");
            // iFound becomes 1 once a child of /item/Styles/Default is named LineNumber; that case
            // adds nothing, so rerunning the patch changes nothing.
            int iFound = 0;
            // Without a /item/Styles/Default element, changed stays false and nothing is written
            // for this mts.
            if (item != null) {
                List<Node> nl = XmlDocument.getChildElements(item);
                for (int i = 0; i < nl.size(); i++) {
                    String styleName = XmlDocument.getAttribute(nl.get(i), "name");
                    if (styleName.equals("LineNumber")) {
                        iFound = 1;
                        break;
                    }
                }
                if (iFound == 0) {
                    Node itemStyle, header, data;
                    // The new ItemStyle gets Header and Data children with the same attribute
                    // names and values, except backcolor.
                    itemStyle = XmlDocument.appendElement(item, "ItemStyle");
                    XmlDocument.setAttribute(itemStyle, "name", "LineNumber");
                    header = XmlDocument.appendElement(itemStyle, "Header");
                    data = XmlDocument.appendElement(itemStyle, "Data");
                    XmlDocument.setAttribute(header, "autowidth", "T");
                    XmlDocument.setAttribute(header, "backcolor", "14211288");
                    XmlDocument.setAttribute(header, "borderbottom", "1");
                    XmlDocument.setAttribute(header, "bordercolor", "16053492");
                    XmlDocument.setAttribute(header, "borderright", "1");
                    XmlDocument.setAttribute(header, "fontsize", "11");
                    XmlDocument.setAttribute(header, "fontstyle", "0");
                    XmlDocument.setAttribute(header, "forecolor", "3355494");
                    XmlDocument.setAttribute(header, "formatstring", "");
                    XmlDocument.setAttribute(header, "name", "LineNumber");
                    XmlDocument.setAttribute(header, "nullvalue", "");
                    XmlDocument.setAttribute(header, "paddingbottom", "2");
                    XmlDocument.setAttribute(header, "paddingright", "2");
                    XmlDocument.setAttribute(header, "paddingleft", "2");
                    XmlDocument.setAttribute(header, "paddingtop", "2");
                    XmlDocument.setAttribute(header, "textalign", "4");
                    XmlDocument.setAttribute(header, "width", "100");
                    XmlDocument.setAttribute(header, "widthmode", "0");
    
                    XmlDocument.setAttribute(data, "autowidth", "T");
                    XmlDocument.setAttribute(data, "backcolor", "16777113");
                    XmlDocument.setAttribute(data, "borderbottom", "1");
                    XmlDocument.setAttribute(data, "bordercolor", "16053492");
                    XmlDocument.setAttribute(data, "borderright", "1");
                    XmlDocument.setAttribute(data, "fontsize", "11");
                    XmlDocument.setAttribute(data, "fontstyle", "0");
                    XmlDocument.setAttribute(data, "forecolor", "3355494");
                    XmlDocument.setAttribute(data, "formatstring", "");
                    XmlDocument.setAttribute(data, "name", "LineNumber");
                    XmlDocument.setAttribute(data, "nullvalue", "");
                    XmlDocument.setAttribute(data, "paddingbottom", "2");
                    XmlDocument.setAttribute(data, "paddingright", "2");
                    XmlDocument.setAttribute(data, "paddingleft", "2");
                    XmlDocument.setAttribute(data, "paddingtop", "2");
                    XmlDocument.setAttribute(data, "textalign", "4");
                    XmlDocument.setAttribute(data, "width", "100");
                    XmlDocument.setAttribute(data, "widthmode", "0");
                    changed = true;
                }
            }
            if (changed == true) {
                String content2 = XmlDocument.serialize(xdoc.document);
                content2 = ContentService.encodeCompressed(content2);
                String optype = "ReportStyle";
                // Every ReportStyle row of this mts is kept but has its pstatus raised (1 becomes
                // 2, 2 becomes 3), so a later pstatus=1 query sees only the rows inserted below.
                String updateSql = "UPDATE igcappoption SET pstatus=pstatus+1 WHERE ";
                sql = updateSql + "optype=?";
                updateSql = sql + " AND mts=?";
                pst = conn.prepareStatement(updateSql);
                pst.setString(1, optype);
                pst.setString(2, mts);
                pst.executeUpdate();
                pst.close();
                pst = null;
                // store the content in chunks of iMaxSize characters
                int iMaxSize = 1000;
                int contentSize = content2.length();
                int iCounter = 0;
                // For example, 2500 characters give chunks seq 0 [0,1000), seq 1 [1000,2000) and
                // seq 2 [2000,2500); contentSize goes 2500, 1500, 500, -500 and the loop stops.
                while (contentSize > 0) {
                    String txt = null;
                    if (contentSize > iMaxSize) {
                        txt = content2.substring((0 + (iCounter * iMaxSize)), (iMaxSize + (iCounter * iMaxSize)));
                    } else {
                        txt = content2.substring((0 + (iCounter * iMaxSize)), content2.length());
                    }
                    // seq is the chunk index, matching the ORDER BY seq used when the chunks are
                    // read back and joined.
                    int seq = iCounter;
                    sql = "INSERT INTO igcappoption (";
                    sql = sql + "optype, ";
                    sql = sql + "pstatus, ";
                    sql = sql + "seq, ";
                    sql = sql + "content, ";
                    sql = sql + "mdate, ";
                    sql = sql + "mts) ";
                    // pstatus is fixed at 1 in the SQL, so the new chunks are the ones the
                    // pstatus=1 read returns; each chunk gets its own mdate from
                    // NumberParser.currentTimeMillis.
                    sql = sql + " VALUES (?, 1, ?, ?, ?, ?) ";
                    pst = conn.prepareStatement(sql);
                    pst.setString(1, optype);
                    pst.setInt(2, seq);
                    pst.setString(3, txt);
                    pst.setLong(4, NumberParser.currentTimeMillis());
                    pst.setString(5, mts);
                    pst.executeUpdate();
                    pst.close();
                    pst = null;
                    iCounter = iCounter + 1;
                    contentSize = contentSize - iMaxSize;
                }
            }
        }
    }
}
