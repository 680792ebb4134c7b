/*
 * Adds the page, language, title, type, content, status and order columns to igchelp, indexes them
 * by page and language, and records version 3.33 with its date.
 */
package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3.33: the help pages igchelp are kept per page id and language in 1000-character chunks
 * (seq), with a title and a content type (hctype).
 */
public class ContentTypePatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(ContentTypePatch.class);
    public final static double VERSION = 3.33;
    public final static String DESCRIPTION = "** Apply patch for bug 3.3.3 help content type.";

    public ContentTypePatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            addColumn(conn, dbType, "igchelp", "pid", "#VARCHAR#(100)");
            addColumn(conn, dbType, "igchelp", "lang", "#VARCHAR#(10)");
            addColumn(conn, dbType, "igchelp", "title", "#VARCHAR#(255)");
            addColumn(conn, dbType, "igchelp", "hctype", "#VARCHAR#(10)");
            // content holds one chunk of at most 1000 characters. A longer page is spread over
            // several rows, ordered by seq.
            addColumn(conn, dbType, "igchelp", "content", "#VARCHAR#(1000)");
            addColumn(conn, dbType, "igchelp", "pstatus", "#SMALL_NUMBER#");
            addColumn(conn, dbType, "igchelp", "seq", "#SMALL_NUMBER#");
            // The index covers (pid, lang), the pair that selects all chunks of one page in one
            // language.
            executeSchemaStatement(conn, "CREATE INDEX idx_igchelp_f1 ON igchelp (pid, lang)");
            recordFixVersionMdate(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }
}
