package com.velradex.report.pivot;

import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.metaobject.CodeMapping;
import com.velradex.metaobject.ConstantParam;
import com.velradex.metaobject.MetaObject;
import com.velradex.rpc.igcServer;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PivotReportBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(PivotReportBuilder.class);

    // a variable of an SQL text: ${name}
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    public igcServer appContext;
    public ContentService contentService;

    public PivotReportBuilder(ContentService contentService) {
        this.contentService = contentService;
        this.appContext = contentService.server;
    }

    /**
     * The code mapper stored in the object with the uid: each element under /smsg/item/mappings
     * maps its code attribute to a label and a sub label (also its group); a labelformat
     * attribute on mappings formats the labels. Null when the object or the mappings are missing.
     */
    public static com.velradex.pivot.ObjectInfo buildObjectInfo(Connection conn, ContentService cs, UserContext uc, String uid, String language) {
        MetaObject obj = cs.findObjectByKey(conn, uc, uid, false);
        if (obj == null) {
            return null;
        }
        com.velradex.util.XmlDocument doc = new com.velradex.util.XmlDocument(cs.getContentItem(conn, uc, obj, true, 0));
        org.w3c.dom.Node mappings = doc.selectNode("/smsg/item/mappings");
        if (mappings == null) {
            return null;
        }
        List<org.w3c.dom.Node> entries = com.velradex.util.XmlDocument.getChildElements(mappings);
        com.velradex.pivot.ObjectInfo info = new com.velradex.pivot.ObjectInfo();
        info.reserve(entries.size());
        info.labelFormat = com.velradex.util.XmlDocument.attributeIfPresent(mappings, "labelformat");
        for (int i = 0; i < entries.size(); i++) {
            org.w3c.dom.Node e = entries.get(i);
            info.put(com.velradex.util.XmlDocument.getAttribute(e, "code"), com.velradex.util.XmlDocument.getAttribute(e, "label"),
                    com.velradex.util.XmlDocument.getAttribute(e, "sublabel"));
        }
        return info;
    }

    /** The object with the uid (or key), or null. */
    public MetaObject getMetaObject(Connection conn, UserContext uc, String uid, boolean loadAuth) {
        return contentService.findObjectByKey(conn, uc, uid, loadAuth);
    }

    /** The object at the path ("/Connections/x"), of the type when type is not -1. */
    public MetaObject findMetaObject(Connection conn, UserContext uc, String path, int type) throws Exception {
        return contentService.resolveObjectPath(conn, uc, path, type);
    }

    /** The item element of the object with its content, wrapped in smsg when asked. */
    public String getContentXml(Connection conn, UserContext uc, MetaObject item, boolean smsgWrapper, int mode) {
        return contentService.getContentItem(conn, uc, item, smsgWrapper, mode);
    }

    /**
     * The ancestors of the object, from the top down to its parent; a parent that cannot be
     * read ends the path.
     */
    public List<MetaObject> getParentPath(Connection conn, UserContext uc, MetaObject item, String dateFormat) {
        List<MetaObject> path = new ArrayList<MetaObject>();
        Set<String> seen = new LinkedHashSet<String>();
        MetaObject current = item;
        while (current != null && current.parentId != null && !current.parentId.equals("") && seen.add(current.parentId)) {
            current = getMetaObject(conn, uc, current.parentId, false);
            if (current != null) {
                path.add(0, current);
            }
        }
        return path;
    }

    /** The names of the ${name} variables in the SQL text, in order of first use. */
    public static Set<String> extractVariableNames(Connection conn, PivotReportBuilder owner, String sql) {
        Set<String> names = new LinkedHashSet<String>();
        if (sql != null) {
            Matcher m = VARIABLE.matcher(sql);
            while (m.find()) {
                names.add(m.group(1));
            }
        }
        return names;
    }

    /**
     * Adds the global parameters of the system configuration as constants (type 1), keeping
     * constants already present.
     */
    public static void fillCodeMappings(Connection conn, PivotReportBuilder owner, String userId, Map<String, ConstantParam> constants) throws Exception {
        Map<String, CodeMapping> mappings = igcServer.loadGlobalParameters(conn, owner.contentService, userId);
        for (String key : mappings.keySet()) {
            if (!constants.containsKey(key)) {
                ConstantParam cp = new ConstantParam(1, key);
                cp.setValue(mappings.get(key).value);
                constants.put(key, cp);
            }
        }
    }

    /**
     * Binds the ${name} variables of the SQL text: a constant of format "sql" (e.g. a table
     * alias) is written into the text, any other known constant becomes a "?" whose value is
     * appended to params (its data type to paramTypes); unknown variables stay. The result
     * holds "sql", the text to prepare, and "params", the values in order.
     */
    public static Map<String, Object> parseSqlQuery(Connection conn, ContentService cs, String sql, List<String> params, List<String> paramTypes,
            String uid, int dbType, UserContext uc, Map<String, ConstantParam> constants) {
        Map<String, Object> result = new HashMap<String, Object>();
        StringBuffer sb = new StringBuffer();
        Matcher m = VARIABLE.matcher(sql);
        while (m.find()) {
            ConstantParam cp = constants.get(m.group(1));
            if (cp == null) {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
            } else if ("sql".equals(cp.getFormat())) {
                m.appendReplacement(sb, Matcher.quoteReplacement(cp.getValue()));
            } else {
                m.appendReplacement(sb, "?");
                params.add(cp.getValue());
                paramTypes.add(cp.getDataType());
            }
        }
        m.appendTail(sb);
        result.put("sql", sb.toString());
        result.put("params", params);
        return result;
    }

    /**
     * Deletes the user's temporary result files of a report: the files in &lt;appRoot&gt;/temp
     * named "&lt;userId&gt;_&lt;uid&gt;", with or without a suffix.
     *
     * @return the number of files deleted
     */
    public static int clearTempFiles(igcServer server, UserContext user, String appRoot, String uid) {
        int deleted = 0;
        if (user == null || appRoot == null || uid == null || uid.equals("")) {
            return deleted;
        }
        String prefix = user.userId + "_" + uid;
        File[] files = new File(appRoot, "temp").listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile() && files[i].getName().startsWith(prefix)) {
                    if (files[i].delete()) {
                        deleted++;
                    } else {
                        LOG.warn("temporary file not deleted: " + files[i].getPath());
                    }
                }
            }
        }
        return deleted;
    }
}
