package com.velradex.content;

import com.velradex.rpc.igcServer;
import com.velradex.metaobject.CacheEntry;
import com.velradex.metaobject.MetaObject;
import com.velradex.server.SqlQueries;
import com.velradex.util.NumberParser;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every query is scoped by context.getMts(), so context and server must be set before any method
 * is called. Methods that take a Connection leave it open for the caller. The others borrow an
 * "IGCBASE" connection from dbManager and release it when done.
 */
public class ContentService {

    public String cachedPath = null;
    public igcServer server;
    public String userName;
    public String locale;
    public UserContext context = null;
    public HttpSession session = null;
    private static final Logger logger = LoggerFactory.getLogger(ContentService.class);

    /**
     * Looks up a published (pstatus=1) object by memo within the current mts. Results are cached
     * under mts + memo, and only the first matching row is used. Returns null when nothing is
     * found or on error.
     */
    public MetaObject getByMemo(UserContext userContext, String memo) {
        MetaObject meta = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection con = null;
        try {
            String key = this.context.getMts() + memo;
            meta = getCachedDef(key);
            if (meta == null) {
                String query = SqlQueries.getQuery(21)
                        + " WHERE memo=? AND pstatus=1 AND igcms.mts=?";
                int pos = 1;
                con = this.server.dbManager.getConnection("IGCBASE");
                pstmt = con.prepareStatement(query);
                pstmt.setString(pos++, memo);
                pstmt.setString(pos++, this.context.getMts());
                rs = pstmt.executeQuery();
                if (rs.next()) {
                    meta = new MetaObject(userContext, this.locale, rs);
                    cacheDef(key, meta);
                }
                rs.close();
                rs = null;
                pstmt.close();
                pstmt = null;
                this.server.dbManager.releaseConnection("IGCBASE", con);
            }
        } catch (Exception ex) {
            logger.error("Error while getObjectByPID", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (Exception ex) {
            }
            this.server.dbManager.releaseConnection("IGCBASE", con);
        }
        return meta;
    }

    private MetaObject getByParentAndName(UserContext userContext, String parentId, String name) {
        MetaObject meta = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection con = null;
        try {
            // The cache key is formed from mts and name.
            String key = this.context.getMts() + "_pid:" + name;
            meta = getCachedDef(key);
            if (meta == null) {
                con = this.server.dbManager.getConnection("IGCBASE");
                pstmt = con.prepareStatement(SqlQueries.getQuery(21)
                        + " WHERE igcms.pid=? AND cname=? AND pstatus=1 AND igcms.mts=? AND igcms.pid <> igcms.iuid");
                int pos = 1;
                pstmt.setString(pos++, parentId);
                pstmt.setString(pos++, name);
                pstmt.setString(pos++, this.context.getMts());
                rs = pstmt.executeQuery();
                if (rs.next()) {
                    meta = new MetaObject(userContext, this.locale, rs);
                    cacheDef(key, meta);
                }
                rs.close();
                rs = null;
                pstmt.close();
                pstmt = null;
                this.server.dbManager.releaseConnection("IGCBASE", con);
            }
        } catch (Exception ex) {
            logger.error("Error while getObjectByPID", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (Exception ex) {
            }
            this.server.dbManager.releaseConnection("IGCBASE", con);
        }
        return meta;
    }

    public String resolveContentPath(String path, boolean removeLast) {
        String fullPath = "";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection con = null;
        try {
            String[] params = path.split("@");
            // With removeLast, the final segment is dropped. A two-segment path such as "node@x"
            // then resolves directly to the root "/". Example: "node@a1@b2" gives "/A/B", or "/A"
            // with removeLast.
            if (removeLast && params.length == 2) {
                fullPath = "/";
            } else {
                int count = params.length;
                if (removeLast) {
                    count--;
                }
                for (int i = 0; i < count; i++) {
                    // A "node" segment resets the path built so far. Empty segments, such as those
                    // produced by a leading or doubled '@', are skipped.
                    if ("node".equals(params[i]) || "NODE".equals(params[i])) {
                        fullPath = "";
                    } else
                    if (!"".equals(params[i])) {
                        String key = params[i];
                        CacheEntry entry = null;
                        // The shared tableCache holds names by id and is consulted before the
                        // database. Entries are added only when a name is found.
                        if (igcServer.tableCache != null && igcServer.tableCache.containsKey(key)) {
                            entry = igcServer.tableCache.get(key);
                            fullPath += "/" + entry.name;
                        } else {
                            String query = SqlQueries.getQuery(35)
                                    + " WHERE igcms.iuid=? AND igcms.mts=? ";
                            // A connection is borrowed for each uncached segment and released
                            // before the next segment is processed.
                            con = this.server.dbManager.getConnection("IGCBASE");
                            pstmt = con.prepareStatement(query);
                            pstmt.setString(1, key);
                            pstmt.setString(2, this.context.getMts());
                            rs = pstmt.executeQuery();
                            if (rs.next()) {
                                String cname = MetaObject.escapeName(rs.getString("cname"));
                                int typ = rs.getInt("mctype");
                                // Only a non-empty name is appended and cached, so a blank name
                                // adds nothing and is looked up again on the next call.
                                if (cname != null && !cname.equals("")) {
                                    fullPath += "/" + cname;
                                    if (igcServer.tableCache != null) {
                                        igcServer.tableCache.put(key, new CacheEntry(key, cname, typ));
                                    }
                                }
                            } else {
                                // An id missing from the table still adds a bare "/", so the path
                                // keeps one separator per segment.
                                fullPath += "/";
                            }
                            rs.close();
                            rs = null;
                            pstmt.close();
                            pstmt = null;
                            this.server.dbManager.releaseConnection("IGCBASE", con);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("error on get contentfullpath", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (Exception ex) {
                logger.error("Error while release resource", ex);
            }
            this.server.dbManager.releaseConnection("IGCBASE", con);
        }
        return fullPath;
    }

    public String buildFullPath(Connection conn, UserContext userContext, MetaObject meta) {
        String path = "";
        try {
            if (meta.nodePath != null) {
                // Segments after a "node" marker are content ids. Each contributes its name, and a
                // segment that cannot be resolved makes the whole result null. meta.parent ends up
                // as the last segment whose type category is above 0.
                String[] params = meta.nodePath.split("@");
                if (params.length > 1) {
                    CacheEntry entry = null;
                    for (int i = 0; i < params.length; i++) {
                        if ("node".equals(params[i].toLowerCase())) {
                            path = "";
                        } else {
                            entry = null;
                            String key = params[i];
                            if (igcServer.tableCache != null && igcServer.tableCache.containsKey(params[i])) {
                                entry = igcServer.tableCache.get(params[i]);
                                path += "/" + entry.name;
                                if (MetaObject.getTypeCategory(entry.type) > 0) {
                                    meta.parent = this.findObjectByKey(conn, userContext, entry.uid, false);
                                }
                            } else {
                                MetaObject founded = this.findObjectByKey(conn, userContext, key, false);
                                if (founded == null) {
                                    return null;
                                }
                                path += "/" + founded.contentName;
                                if (MetaObject.getTypeCategory(founded.metaType) > 0) {
                                    meta.parent = founded;
                                }
                            }
                        }
                    }
                    return path;
                }
            }
            if (meta.uid.equals(meta.parentId)) {
                path = "/" + meta.contentName;
            } else {
                path = meta.contentName;
                MetaObject founded = null;
                String parentId = meta.parentId;
                // Walks up the parent chain until it reaches a node that is its own parent, which
                // marks the root. If a lookup returns null, the loop stops and the partial path is
                // kept. Example: c (parent b), b (parent a), a (parent a) gives "/a/b/c".
                do {
                    founded = this.findObjectByKey(conn, userContext, parentId, false);
                    if (founded != null) {
                        parentId = founded.parentId;
                        if (MetaObject.getTypeCategory(founded.metaType) > 0) {
                            meta.parent = founded;
                        }
                        path = founded.contentName + "/" + path;
                        if (!founded.uid.equals(founded.parentId)) {
                            continue;
                        }
                    }
                    break;
                } while (true);
                path = "/" + path;
            }
        } catch (Exception ex) {
            logger.error("Error while get content full path ", ex);
        }
        return path;
    }

    public String buildNodePath(Connection conn, UserContext userContext, String path, String name) {
        String path2 = "";
        try {
            if (path != null) {
                String[] params = path.split("@");
                // A null path, or one with a single segment, yields "". Unlike buildFullPath, this
                // method never sets any parent.
                if (params.length > 1) {
                    CacheEntry entry = null;
                    for (int i = 0; i < params.length; i++) {
                        if ("node".equals(params[i].toLowerCase())) {
                            path2 = "";
                        } else {
                            entry = null;
                            String key = params[i];
                            if (igcServer.tableCache != null && igcServer.tableCache.containsKey(params[i])) {
                                entry = igcServer.tableCache.get(params[i]);
                                path2 += "/" + entry.name;
                            } else {
                                MetaObject founded = this.findObjectByKey(conn, userContext, key, false);
                                if (founded == null) {
                                    return null;
                                }
                                path2 += "/" + founded.contentName;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Error while get content full path ", ex);
        }
        return path2;
    }

    public String buildPathWithCache(Connection conn, UserContext userContext, MetaObject meta, String puid, Map<String, MetaObject> cache) {
        String path = "";
        try {
            if (puid == null) {
                return path;
            }
            MetaObject founded = null;
            if (meta != null && meta.uid.equals(puid)) {
                founded = meta;
            } else {
                founded = this.findObjectByKey(conn, userContext, puid, false);
            }
            if (meta != null && MetaObject.getTypeCategory(founded.metaType) > 0 && meta.parent == null) {
                meta.parent = founded;
            }
            // A path from meta.buildPath takes precedence. The parent walk below runs only when
            // that returns no path.
            MetaObject.NodePath fpath = meta.buildPath(conn, server);
            if (fpath != null && fpath.path != null) {
                path = fpath.path;
            } else {
                path = founded.contentName;

                if (!founded.uid.equals(founded.parentId)) {
                    if (founded.parentId != null) {
                        // Parents are taken from the caller's map when present, and newly fetched
                        // ones are added to it. Repeated calls that share one map therefore fetch
                        // each ancestor only once. The map may be null.
                        do {
                            MetaObject cached = null;
                            String key = founded.parentId;
                            if (cache != null && cache.containsKey(key)) {
                                cached = cache.get(key);
                                path = cached.contentName + "/" + path;
                                founded = cache.get(key);
                                if (meta != null && MetaObject.getTypeCategory(cached.metaType) > 0) {
                                    meta.parent = cached;
                                }
                            } else {
                                founded = this.findObjectByKey(conn, userContext, founded.parentId, false);
                                path = founded.contentName + "/" + path;
                                if (cache != null) {
                                    cache.put(key, founded);
                                }
                                if (meta != null && MetaObject.getTypeCategory(founded.metaType) > 0) {
                                    meta.parent = founded;
                                }
                            }
                        } while (!founded.uid.equals(founded.parentId));
                    }
                }
                path = "/" + path;
            }
        } catch (Exception ex) {
            logger.error("Error while get content full path " + puid + ":", ex);
        }
        return path;
    }

    protected MetaObject findAncestorByType(Connection conn, UserContext userContext, MetaObject descendant, String types, boolean processFolders) {
        MetaObject ancestor = null;
        // type ids that count as a match
        Map<Integer, Boolean> expected = new HashMap<Integer, Boolean>();
        // Without processFolders no type ids are expected, so the result is always null.
        if (processFolders) {
            expected.put(7, true);
            expected.put(3, true);
            expected.put(30, true);
            expected.put(36, true);
            expected.put(39, true);
        }
        // The descendant itself counts as its own ancestor if its type matches.
        if (expected.containsKey(descendant.metaType)) {
            ancestor = descendant;
        } else {
            List<MetaObject> collection = getChildrenByIds(conn, userContext, descendant, types);
            // Scans from the last row backwards, so the match returned is the last one in node
            // order.
            for (int i = collection.size() - 1; i >= 0; i--) {
                if (expected.containsKey(collection.get(i).metaType)) {
                    ancestor = collection.get(i);
                    break;
                }
            }
        }
        return ancestor;
    }

    public List<MetaObject> getChildrenByIds(Connection conn, UserContext userContext, MetaObject meta, String types) {
        List<MetaObject> children = new ArrayList<MetaObject>();
        String[] params = meta.nodePath.split("@");
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String query = SqlQueries.getQuery(21) + " WHERE pstatus=1 AND igcms.mts=? AND igcms.iuid IN (";
            // Index 0 is the leading marker segment and is skipped. Every later segment adds one
            // placeholder, bound after the mts parameter.
            for (int i = 1; i < params.length; i++) {
                if (i > 1) {
                    query += ",";
                }
                query += "?";
            }
            // Rows come back in node order, and findAncestorByType relies on this order when it
            // scans from the end.
            query += ") ORDER BY igcms.node";
            int pos = 1;
            pstmt = conn.prepareStatement(query);
            pstmt.setString(pos++, this.context.getMts());
            for (int i = 1; i < params.length; i++) {
                pstmt.setString(pos++, params[i]);
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                meta = new MetaObject(userContext, this.locale, rs);
                children.add(meta);
            }
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;
        } catch (Exception ex) {
            logger.error("Error while getObjectByPID", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (Exception ex) {
            }
        }
        return children;
    }

    /**
     * Exceptions propagate to the caller, which owns conn and its transaction. conn is never
     * closed here.
     */
    protected void updateStatus(Connection conn, UserContext userContext, MetaObject meta, boolean recursive, int status) throws Exception {
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        // Status 1 sets pstatus to 3 and records a trash-bin entry. Any other status sets pstatus
        // to 2. Only rows whose pstatus is currently 1 change, so repeating the call has no
        // effect.
        String newStatus = "2";
        if (status == 1) {
            newStatus = "3";
        }
        pstmt = conn.prepareStatement("UPDATE igcms SET pstatus=? WHERE iuid=? AND pstatus=1 AND mts=?");
        pstmt.setInt(1, Integer.parseInt(newStatus));
        pstmt.setString(2, meta.uid);
        pstmt.setString(3, this.context.getMts());
        pstmt.executeUpdate();
        pstmt.close();
        pstmt = null;
        if (status == 1) {
            moveToTrashBin(conn, meta);
        }
        // Only types 0 and 1 cascade to their children. Child ids are collected and the statement
        // is closed before recursing, so at most one statement per level stays open. Recursion
        // depth equals the depth of the tree below meta.
        if (recursive && (meta.metaType == 1 || meta.metaType == 0)) {
            pstmt = conn.prepareStatement(SqlQueries.getQuery(35) + " WHERE pid=? AND pstatus=1 AND igcms.mts=? ");
            pstmt.setString(1, meta.uid);
            pstmt.setString(2, this.context.getMts());
            rs = pstmt.executeQuery();
            ArrayList puids = new ArrayList();
            MetaObject founded = null;
            while (rs.next()) {
                puids.add(rs.getString("iuid"));
            }
            if (rs != null) {
                rs.close();
            }
            rs = null;
            if (pstmt != null) {
                pstmt.close();
            }
            pstmt = null;
            for (int i = 0; i < puids.size(); i++) {
                founded = this.findObjectByKey(conn, userContext, (String) puids.get(i), false);
                if (founded != null) {
                    this.updateStatus(conn, userContext, founded, true, status);
                }
            }
        }
        if (rs != null) {
            rs.close();
        }
        rs = null;
        if (pstmt != null) {
            pstmt.close();
        }
        pstmt = null;
    }

    protected String getDescription(MetaObject meta) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection con = null;
        String description = "";
        try {
            String query = SqlQueries.getQuery(36);
            con = this.server.dbManager.getConnection("IGCBASE");
            pstmt = con.prepareStatement(query);
            pstmt.setString(1, meta.uid);
            pstmt.setString(2, this.context.getMts());
            rs = pstmt.executeQuery();
            // The description is "" when no row matches or the column is null.
            if (rs.next()) {
                description = rs.getString("description");
                if (description == null) {
                    description = "";
                }
            }
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;
            this.server.dbManager.releaseConnection("IGCBASE", con);
        } catch (Exception ex) {
            logger.error("Error while remove content ", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (Exception er) {
            }
            this.server.dbManager.releaseConnection("IGCBASE", con);
        }
        return description;
    }

    private void moveToTrashBin(Connection conn, MetaObject meta) {
        PreparedStatement pstmt = null;
        try {
            UserContext user = lookupUser(this.server, this.userName, this.session);
            // The iuid column receives the acting user's id and the pid column receives the
            // content uid.
            pstmt = conn.prepareStatement("INSERT INTO igctrashbin (iuid, pid, mdate, mts) VALUES (?,?,?,?)");
            pstmt.setString(1, user.userId);
            pstmt.setString(2, meta.uid);
            pstmt.setLong(3, NumberParser.currentTime());
            pstmt.setString(4, this.context.getMts());
            pstmt.executeUpdate();
        } catch (Exception ex) {
            logger.error("Error while move content to trash bin (" + ex.getMessage() + ")", ex);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (Exception ex) {
                logger.error("error on register trashbin", ex);
            }
        }
    }

    /**
     * Leaves the item element open. The caller must append the closing "</item>" tag after any
     * child content. When founded is null, every attribute is written empty.
     */
    protected void appendItemXml(UserContext userContext, StringBuilder ret, MetaObject founded, String path) {
        MetaObject.PermissionSet perms = founded != null ? founded.getAuth(userContext) : null;
        ret.append("<item uid='" + (founded != null ? founded.uid : "") + "'");
        ret.append(" name='" + (founded != null ? NumberParser.escapeXml(founded.contentName) : "") + "'");
        ret.append(" nodepath='" + (path != null ? NumberParser.escapeXml(path) : "") + "'");
        ret.append(" type='" + (founded != null ? MetaObject.getTypeName(founded.metaType) : "") + "'");
        // A null memo is written as an empty attribute rather than passed to escapeXml.
        if (founded != null && founded.memo == null) {
            ret.append(" memo=''");
        } else {
            ret.append(" memo='" + (founded != null ? NumberParser.escapeXml(founded.memo) : "") + "'");
        }
        ret.append(" description='" + (founded != null ? NumberParser.escapeXml(founded.description) : "") + "'");

        ret.append(" writable='" + (perms != null && perms.getWritable() != null ? perms.getWritable() : "") + "'");
        ret.append(" manage='" + (perms != null && perms.getManageable() != null ? perms.getManageable() : "") + "'");

        // The parent attributes appear only when a parent object has been resolved, for example by
        // one of the path builders.
        if (founded != null && founded.parent != null) {
            ret.append(" pnode_type='" + MetaObject.getTypeName(founded.parent.metaType) + "'");
            ret.append(" pnode_uid='" + founded.parent.uid + "'");
        } 
        ret.append(">");
    }

    public static String decodeBase64(String param) {
        String value = "";
        try {
            byte[] decoded = Base64.decodeBase64((param).getBytes("UTF-8"));
            value = new String(decoded, "UTF-8");
        } catch (Exception ex) {
            // Input that cannot be decoded is returned unchanged, so callers cannot tell encoded
            // text from plain text.
            value = param;
        }
        return value;
    }

    public static String encodeText(String text) {
        return encodeBase64Text(text);
    }

    public static String decodeContent(String content) {
        String value = "";
        try {
            // these prefixes mark plain Base64 text; anything else is deflate-compressed
            if (content.startsWith("PE") || content.startsWith("PG") || content.startsWith("PHNtc")) {
                byte[] decoded = Base64.decodeBase64((content).getBytes("UTF-8"));
                value = new String(decoded, "UTF-8");
            } else {
                byte[] decoded = Base64.decodeBase64((content).getBytes("UTF-8"));
                ByteArrayInputStream in = new ByteArrayInputStream(decoded);
                InflaterInputStream gis = new InflaterInputStream(in);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int data;
                // Decompressed output is copied one byte at a time until end of stream.
                while ((data = gis.read()) != -1) {
                    out.write(data);
                }
                out.flush();
                value = out.toString("UTF-8");
                gis.close();
                out.close();
            }
        } catch (Exception ex) {
            // On any failure, including null content, the result is the empty string.
            logger.error("Error while decode text content: " + content, ex);
        }
        return value;
    }

    public static byte[] decodeBase64Bytes(String content) {
        byte[] value = null;
        try {
            value = Base64.decodeBase64((content).getBytes("UTF-8"));
        } catch (Exception ex) {
            logger.error("Error while decode to byte content: ", ex);
        }
        return value;
    }

    public static String encodeBase64Bytes(byte[] value) {
        String res = "";
        try {
            byte[] encoded = Base64.encodeBase64(value);
            // Returns "" on failure, so an empty result may mean either empty input or an error.
            res = new String(encoded, "UTF-8").trim();
        } catch (Exception ex) {
            logger.error("error on dencode byte content", ex);
        }
        return res;
    }

    protected byte[] convertToPng(byte[] content) {
        byte[] newContent = null;
        try {
            // The result is null when the bytes are not in an image format ImageIO can read. In
            // that case read returns null and write throws, and the exception is caught here.
            ByteArrayInputStream is = new ByteArrayInputStream(content);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ImageIO.write(ImageIO.read(is), "PNG", os);
            newContent = os.toByteArray();
        } catch (Exception ex) {
            logger.error("Image decode error", ex);
        }
        return newContent;
    }

    public static String encodeBase64Text(String content) {
        String value = "";
        try {
            byte[] encoded = Base64.encodeBase64((content).getBytes("UTF-8"));
            value = new String(encoded, "UTF-8").trim();
            // Removes any line breaks so the encoded value fits on one line. The result is "" if
            // content is null or encoding fails.
            value = value.replace("\r", "");
            value = value.replace("\n", "");
        } catch (Exception ex) {
            logger.error("error on encode content", ex);
        }
        return value;
    }

    protected String buildItemResponse(Connection conn, UserContext userContext, MetaObject meta, int appendExtAttributes, Properties pars) {
        String response = null;

        try {
            String path = buildPathWithCache(conn, userContext, meta, meta.uid, null);
            StringBuilder ret = new StringBuilder();
            // An empty path here stands for the root.
            if (path.equals("")) {
                path = "/";
            }
            ret.append("<smsg>");
            appendItemXml(userContext, ret, meta, path);

            appendSubContents(ret, null, userContext, meta, null, true, appendExtAttributes, pars);

            // Closes the item element that appendItemXml opened.
            ret.append("</item></smsg>");

            response = ret.toString();
        } catch (Exception ex) {
            logger.error("Error while get content " + ex.getMessage(), ex);
            // Any failure produces an error document with code 900 in place of the item.
            response = formatError(900, ex.getMessage(), ex);
        }

        return response;
    }

}
