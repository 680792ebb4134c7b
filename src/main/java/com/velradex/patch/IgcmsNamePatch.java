/*
 * Adds a nullable qdes column of up to 100 characters to table igcms and records version 3.05 once
 * that succeeds. When applyPatch gets no connection it opens one and consults checkVersion. It
 * then closes that connection either on the early return for a positive result or after the work
 * is done.
 */
package com.velradex.patch;

import com.velradex.sql.SqlDialect;
import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IgcmsNamePatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(IgcmsNamePatch.class);
    public final static double FROM_VERSION = 3.05;
    public final static double TO_VERSION = 3.05;
    public final static String DESCRIPTION = "** Apply patch for bug 3.0.5 igcms global identification name column.";

    public IgcmsNamePatch(igcServer server) {
        super(server);
    }

    /**
     * Exceptions from the ALTER or from the version record are only logged, so this method always
     * returns normally.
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
            // If adding the column throws, recordFixVersionMdate is never called for this version.
            addQdesColumn(conn, dbtype);

            // mark as done
            recordFixVersionMdate(conn, TO_VERSION);
        } catch (Exception e1) {
            LOG.error("error on fix content", e1);
        }
        // A caller-supplied connection is not closed here; only one opened above is.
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

    private void addQdesColumn(Connection conn, int dbtype) throws Exception {
        String sql = null;
        // The #VARCHAR# placeholder goes through SqlDialect.toDialectSql for dbtype before
        // execution.
        sql = "ALTER TABLE igcms ADD qdes #VARCHAR#(100) DEFAULT NULL";
        sql = SqlDialect.toDialectSql(dbtype, sql);
        executeSchemaStatement(conn, sql);
    }
}
