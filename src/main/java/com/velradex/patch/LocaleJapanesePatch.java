/*
 * Adds a ja_JP locale entry under /SYS_Config/locale when one is missing, taking the entry's
 * content from a file under the application directory. applyLocaleFix either uses the caller's
 * connection or opens its own. When it opens its own, it calls checkVersion first and stops on a
 * positive result. addJapaneseLocale then builds a MetaObject child of the locale node and stores
 * it with saveItem, after which the fix version is recorded. Failures are logged rather than
 * thrown, and only a connection opened here is closed.
 */
package com.velradex.patch;

import com.velradex.util.FileUtil;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;
import com.velradex.metaobject.MetaObject;
import com.velradex.rpc.igcServer;

import java.io.File;
import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleJapanesePatch extends PatchBase {

    private static final Logger log = LoggerFactory.getLogger(LocaleJapanesePatch.class);

    public static final double fromVersion = 3.17;

    public static final double toVersion = 3.17;

    public static final String DESCRIPTION = "** Apply patch for bug 3.1.7 japanese locale.";

    public LocaleJapanesePatch(igcServer mAgent) {
        super(mAgent);
    }

    /**
     * appDir is the base of the locale file path; dbType is handed to addJapaneseLocale, which
     * does not read it.
     */
    public void applyLocaleFix(Connection conn, int dbType, String appDir) {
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
            addJapaneseLocale(conn, dbType, appDir);
            // The version is recorded even when addJapaneseLocale stored nothing (entry already
            // present, file missing or unparsable), since those cases return normally; only an
            // exception skips this call.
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

    private void addJapaneseLocale(Connection conn, int dbType, String appDir) throws Exception {
        MetaObject parent, node;
        parent = loadItem(conn, "/SYS_Config/locale");
        node = null;

        node = loadItem(conn, "/SYS_Config/locale/ja_JP");
        // Nothing is written when ja_JP already exists, so a rerun adds no duplicate entry, or
        // when the parent locale node is absent.
        if (node == null && parent != null) {
            File f = new File(appDir + "/locales/fix317_data.xml");
            if (f != null && f.exists() && f.canRead() == true) {
                String content = FileUtil.readFile(f, "UTF-8");
                if (content != null && !content.equals("")) {
                    XmlDocument xdoc = new XmlDocument(content);
                    if (xdoc != null && xdoc.hasError == false) {
                        node = new MetaObject("en_US");
                        node.uid = NumberParser.newId();
                        node.parentId = parent.uid;
                        node.contentName = "ja_JP";
                        // The path extends the parent's path with '@' and the new uid; for
                        // example, parent node 'a@b' and uid 'c' give 'a@b@c'.
                        node.node = parent.node + "@" + node.uid;
                        node.metaType = 50;
                        node.description = "";
                        // Only the /smsg/item element of the file is serialized and stored as the
                        // entry's content.
                        saveItem(conn, node, XmlDocument.serialize(xdoc.selectNode("/smsg/item")), 0);
                    }
                }
            }
        }
    }
}
