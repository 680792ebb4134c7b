package com.velradex.content;

import com.velradex.rpc.igcServer;
import com.velradex.server.SqlQueries;
import com.velradex.util.ErrorResponse;
import com.velradex.util.FileUtil;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class ContentService {

    private static final Logger logger = LoggerFactory.getLogger(ContentService.class);

    // ── Instance fields ──
    public igcServer server;
    public String locale;
    public String cachedPath = null;
    public UserContext context = null;

    // ── MTS name cache ──
    private static Map<String, String> mtsNameCache = new HashMap<>();

    protected int countMetaItems(Connection conn, int type)
    {
        int count = -1;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String query = SqlQueries.getQuery(12);
            int i = 1;
            stmt = conn.prepareStatement(query);
            stmt.setInt(i++, type);
            stmt.setString(i++, context.getMtu());
            rs = stmt.executeQuery();
            if (rs.next()) {
                count = rs.getInt(1);
            }
            stmt.close();
            stmt = null;
        }
        catch(Exception e) {
            logger.error("error on get metaitem count", e);
            count = -1;
        }
        finally {
            try {
                if (rs != null) rs.close();
                rs = null;
                if (stmt != null) stmt.close();
                stmt = null;
            } catch (SQLException ce) {
                logger.error("error on get meta item count", ce);
            }
        }

        return count;
    }

    protected int countRegUsers(Connection c)
    {
        int count = -1;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String query = SqlQueries.getQuery(13);
            int i = 1;
            stmt = c.prepareStatement(query);
            stmt.setString(i++, context.getMtu());
            rs = stmt.executeQuery();
            if (rs.next()) {
                count = rs.getInt(1);
            }
            stmt.close();
            stmt = null;
        }
        catch(Exception e) {
            logger.error("error on get reguser count", e);
            count = -1;
        }
        finally {
            try {
                if (rs != null) rs.close();
                rs = null;
                if (stmt != null) stmt.close();
                stmt = null;
            } catch (SQLException ce) {
                logger.error("error on get reguser count", ce);
            }
        }

        return count;
    }

    protected String writeOptionFile(Connection c, String oid, String content) {
        String resp = null;
        try {
            String path = server.appRoot;
            if(!path.endsWith("/"))
                path = path + "/";

            path += "sysconfig";
            File file = new File(path);
            if(!file.exists()) {
                file.mkdir();
            }
            path += "/" + lookupMtsName(c, this.server, this.context.getMtu());

            file = new File(path);
            if(!file.exists()) {
                file.mkdir();
            }
            String baseDir = file.getCanonicalPath();
            if(!baseDir.endsWith(File.separator))
                baseDir = baseDir + File.separator;
            path += "/" + oid  + ".xml";
            file = new File(path);
            if(!file.getCanonicalPath().startsWith(baseDir)) {
                return ErrorResponse.build(900, server, "Security violation", this.locale, null);
            }

            XmlDocument xmldoc = new XmlDocument(content);
            Node node = xmldoc.selectNode("/smsg/item");
            String v = "";
            if(node != null)
            v = XmlDocument.getNodeXml(node);
            else
            v = content;

            FileUtil.writeFile(file,v);
            resp = "<smsg></smsg>";
        }
        catch(Exception e) {
            logger.error("error on write option content", e);
            resp = formatError(900, e.getMessage(), e);
        }

        return resp;
    }

    protected String writeOptionToDb(Connection c, String oid, String content) {
        String resp = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            XmlDocument xmldoc = new XmlDocument(content);
            Node node = xmldoc.selectNode("/smsg/item");
            String v = "";
            if(node != null)
                v = XmlDocument.getNodeXml(node);
            else
                v = content;

            // encode
            v = encodeContent(v);

            int i = 1;
            String sql = SqlQueries.getQuery(50);
            stmt = c.prepareStatement(sql);
            stmt.setString(i++, oid);
            stmt.setString(i++, context.getMtu());
            stmt.executeUpdate();
            stmt.close();
            stmt = null;

            // insert packets
            int part = 0;
            int l = v.length();
            int partlen = 1000;
            int offset = 0;

            while (l > 0) {
                String partContent = "";
                if (l > partlen) {
                    partContent = v.substring(offset + part * partlen, partlen + part * partlen);
                    l -= partlen;
                } else {
                    partContent = v.substring(offset + part * partlen, v.length());
                    l -= partlen;
                }

                sql = SqlQueries.getQuery(49);
                i = 1;
                stmt = c.prepareStatement(sql);
                stmt.setString(i++, oid);
                stmt.setInt(i++, part);
                stmt.setString(i++, partContent);
                stmt.setLong(i++, NumberParser.now());
                stmt.setString(i++, context.getMtu());
                stmt.executeUpdate();
                stmt.close();
                stmt = null;

                part++;
            }

            resp = "<smsg></smsg>";
        }
        catch(Exception e) {
            logger.error("error on write option content to db", e);
            resp = formatError(900, e.getMessage(), e);
        }
        finally {
            try {
                if (rs != null) rs.close();
                rs = null;
                if (stmt != null) stmt.close();
                stmt = null;
            } catch (SQLException e) {
                logger.error("error on write option content to db", e);
            }
        }

        return resp;
    }

    protected String findSessionId(Connection c, UserContext userContext, String oid, String mtu)
    {
        String sid = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sql = null;
            sql = SqlQueries.getQuery(14);
            if (!mtu.equals("A")) {
                sql += " AND mts=?";
            }
            int i = 1;
            stmt = c.prepareStatement(sql);
            stmt.setString(i++, oid);
            stmt.setString(i++, mtu);
            if (!mtu.equals("A")) {
                stmt.setString(i++, userContext.getMtu());
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                sid = rs.getString("sid");
            }

            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
        }
        catch(Exception e) {
            sid = null;
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) rs.close();
                rs = null;
                if (stmt != null) stmt.close();
                stmt = null;
            } catch (Exception e) { /* ignore */ }
        }

        return sid;
    }

    protected void replaceAccessRecord(Connection c, UserContext context, String oid, String sid, boolean status, boolean recursive)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            int i = 1;
            String sql = SqlQueries.getQuery(48);
            stmt = c.prepareStatement(sql);
            stmt.setString(i++, sid);
            stmt.setString(i++, oid);
            stmt.executeUpdate();
            stmt.close();
            stmt = null;

            if (status) {
                sql = SqlQueries.getQuery(47);
                i = 1;
                stmt = c.prepareStatement(sql);
                stmt.setString(i++, sid);
                stmt.setString(i++, oid);
                stmt.setString(i++, status ? "T" : "F");
                stmt.setString(i++, "F");
                stmt.setString(i++, this.context.getMtu());
                stmt.executeUpdate();
                stmt.close();
                stmt = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {
                if (rs != null) rs.close();
                rs = null;
                if (stmt != null) stmt.close();
                stmt = null;
            } catch (Exception e) { /* ignore */ }
        }
    }

    public static String lookupMtsName(Connection conn, igcServer _server, String mtu)
    {
        String name = null;

        if(mtsNameCache.containsKey(mtu))
        {
            name = mtsNameCache.get(mtu);
        }
        else
        {
            try
            {
                PreparedStatement stmt = conn.prepareStatement("SELECT mtu, mtname, pstatus FROM igcmts WHERE mtu=?");
                stmt.setString(1, mtu);
                ResultSet rs = stmt.executeQuery();
                if(rs.next()) {
                    name = rs.getString("mtname");
                }
                rs.close();
                rs = null;
                stmt.close();
                stmt = null;

                if(name != null)
                    mtsNameCache.put(mtu, name);
            }
            catch(Exception e1) {
                logger.error("::ERR:: getMTS name failed*", e1);
            }
        }

        return name;
    }

    public String readDocument(Connection connection, UserContext userContext, String path, boolean include)
    {
        return readDocument(connection, userContext, path, include, false, null);
    }

    public String readDocument(Connection connection, UserContext userContext, String path, boolean include, String lang)
    {
        return readDocument(connection, userContext, path, include, true, lang);
    }

    public String readDocument(Connection c, UserContext userContext, String paramName, boolean wsinclude, boolean lao, String locale)
    {
        String resp = null;

        try {
            String path = server.appRoot;
            if(!path.endsWith("/"))
                path = path + "/";

            String mtu = lookupMtsName(c, this.server, userContext.getMtu());
            path += lao ? "sysdocument/" + locale + "/" : "sysconfig/" + mtu + "/";
            String[] arr = paramName.split("/");

            for(int i=2;i<arr.length;i++) {
                if(arr[i].equals("..")) {
                    resp = ErrorResponse.build(900, server, "Security violation", this.locale, null);
                    break;
                }
                path += (i>2 ? "/" : "") + arr[i];
            }

            if(resp == null) {

                File rf = new File(path);
                if(!rf.exists()) {
                    String tmp_path = path + ".xml";
                    rf = new File(tmp_path);
                }

                if(rf.exists()) {
                    if(rf.isDirectory()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("<smsg><item uid='" + paramName + "' nodepath='" + paramName + "' type='Folder' memo=''" + (lao ? " locale='" + locale + "'" : "") + ">");
                        File[] flist = rf.listFiles();
                        for(int i=0;i<flist.length;i++) {

                            String fname = flist[i].getName();
                            if(fname.endsWith(".xml"))
                                fname = fname.substring(0, fname.length()-4);

                            String idpath = paramName + "/" + fname;

                            fname = NumberParser.escapeXml(fname);
                            idpath = NumberParser.escapeXml(idpath);

                            String s = "<item uid='" + idpath + "' name='" + fname + "' type='" + (flist[i].isDirectory() ? "Folder" : ((lao ? "Help" : "Item"))) + "' nodepath='" + idpath + "' memo=''/>";
                            sb.append(s);
                        }
                        sb.append("</item></smsg>");
                        resp = sb.toString();
                        return resp;
                    }

                    String content = FileUtil.readFile(rf);
                    if(content != null && content.length()>0) {

                        XmlDocument xmldoc1 = new XmlDocument(content);
                        if(!xmldoc1.hasError) {
                            Node node = xmldoc1.rootNode;
                            resp = XmlDocument.getElementXml(node);

                            if(wsinclude)
                                resp = "<smsg>" + resp + "</smsg>";
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            logger.error("error on read resource content", e);
            resp = ErrorResponse.build(900, server, e.getMessage(), this.locale, e);
        }
        return resp;
    }

    public String writeResource(Connection c, UserContext userContext, String paramName, String content)
    {
        String resp = null;

        try {
            String path = server.appRoot;
            if(!path.endsWith("/"))
                path = path + "/";

            String mtu = lookupMtsName(c, this.server, userContext.getMtu());
            path += "sysconfig/" + mtu + "/";
            File rf = new File(path);
            if(!rf.exists()) {
                rf.mkdir();
            }

            String[] arr = paramName.split("/");
            for(int i=2;i<arr.length;i++) {
                if(arr[i].equals("..")) {
                    resp = ErrorResponse.build(900, server, "Security violation", this.locale, null);
                    break;
                }
                path += (i>2 ? "/" : "") + arr[i];
                if(i<arr.length-1) {
                    rf = new File(path);
                    if(!rf.exists()) {
                        rf.mkdir();
                    }
                }
            }

            if(resp == null) {
                rf = new File(path + ".xml");
                XmlDocument xmldoc1 = new XmlDocument(content);

                Node node = xmldoc1.selectNode("/smsg/item");
                String v = "";
                if(node != null)
                v = XmlDocument.getNodeXml(node);
                else
                v = content;

                FileUtil.writeFile(rf,v);

                // drop the cached system configuration of this tenant
                if(igcServer.systemConfigs != null && igcServer.systemConfigs.containsKey(this.context.getMtu())) {
                    igcServer.systemConfigs.remove(this.context.getMtu());
                }
            }
        }
        catch(Exception e) {
            logger.error("error on write resource content", e);
            resp = ErrorResponse.build(900, server, e.getMessage(), this.locale, e);
        }
        return resp;
    }

    public String saveItem(Connection connection, UserContext userContext, String oid, String name, int ntype, String ptype, String primaryKey,
                           String memo, String extraMeta, int globalContent, boolean keepForever, String owner, String xml) throws Exception
    {
        return saveItem(connection, userContext, oid, name, ntype, ptype, primaryKey, memo, extraMeta, globalContent, keepForever, owner, xml, null);
    }

}
