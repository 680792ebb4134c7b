/*
 * Creates the unique index idx_igcmts_f1 on igcmts.mtname and then records version 3.09.
 * applyPatch runs on the caller's connection or on one it opens and closes itself. Only the
 * self-opened path asks checkVersion, and it returns early on a positive result.
 */
package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniqueIndexPatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(UniqueIndexPatch.class);
    public final static double FROM_VERSION = 3.09;
    public final static double TO_VERSION = 3.09;
    public final static String DESCRIPTION = "** Apply patch for bug 3.0.9 mts table unique index.";

    public UniqueIndexPatch(igcServer server) {
        super(server);
    }

    /**
     * Exceptions are logged rather than thrown, so the caller gets no failure signal.
     */
    public void applyPatch(Connection conn, int dbtype, String productName) {
        boolean closeConn = false;
        LOG.info(DESCRIPTION);
        if (conn == null) {
            closeConn = true;
            // fix db structure
            conn = openConnection();
            if (checkVersion(conn, FROM_VERSION, TO_VERSION) > 0) {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                    conn = null;
                } catch (Exception e1) {
                    LOG.error("error on fix content", e1);
                }
                return;
            }
        }

        try {
            createUniqueIndex(conn, dbtype);
            // Reached only if the index statement succeeded; if it throws, for example because
            // duplicate mtname values already exist, the version is not recorded.
            recordFixVersionMdate(conn, TO_VERSION);
        } catch (Exception e1) {
            LOG.error("error on fix content", e1);
        }
        if (closeConn) {
            try {
                if (conn != null) {
                    conn.close();
                }
                conn = null;
            } catch (Exception e1) {
                LOG.error("error on fix content", e1);
            }
        }
    }

    private void createUniqueIndex(Connection conn, int dbtype) throws Exception {
        String sql = null;
        // Sent without SqlDialect conversion; the statement has no #...# placeholders to convert.
        sql = "CREATE UNIQUE INDEX idx_igcmts_f1 ON igcmts(mtname)";
        executeSchemaStatement(conn, sql);
    }
}
