/*
 * Rebuilds the idx_igcsm_f1 index on igcsm so that it covers (iuid, seq). applyMailContentFix uses
 * the caller's connection, or opens its own; in that case it closes it and returns without changes
 * when checkVersion gives a positive result. The index is dropped and created again, then the fix
 * version is recorded. Errors are logged, not thrown, and only a connection opened here is closed.
 */
package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailContentPatch extends PatchBase {

    private static final Logger log = LoggerFactory.getLogger(MailContentPatch.class);

    public static final double fromVersion = 3.15;

    public static final double toVersion = 3.15;

    public static final String DESCRIPTION = "** Apply patch for bug 3.1.5 mail content repository.";

    public MailContentPatch(igcServer mAgent) {
        super(mAgent);
    }

    public void applyMailContentFix(Connection conn, int dbType, String appDir) {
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
            recreateContentIndex(conn, dbType);
            // Reached only when the index rebuild raised no exception, so a failed rebuild leaves
            // the version unrecorded.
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

    private void recreateContentIndex(Connection conn, int dbType) throws Exception {
        // Dropping first means the CREATE INDEX below does not meet an index of the same name,
        // whatever columns that earlier index covered.
        dropIndex(conn, dbType, "igcsm", "idx_igcsm_f1");
        String sqlX = "CREATE INDEX idx_igcsm_f1 ON igcsm (iuid, seq)";
        executeSchemaStatement(conn, sqlX);
    }
}
