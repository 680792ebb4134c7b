/*
 * Adds a nullable lloc column to table igcaccl, then records version 3.08 through
 * recordFixVersionMdate. applyPatch works on the caller's connection, or opens and later closes
 * its own. Only in the self-opened case is checkVersion consulted, and a positive result closes
 * that connection and returns before any change.
 */
package com.velradex.patch;

import com.velradex.sql.SqlDialect;
import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessControlPatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(AccessControlPatch.class);
    /**
     * FROM_VERSION and TO_VERSION are equal, so the check covers exactly the version this patch
     * records.
     */
    public final static double FROM_VERSION = 3.08;
    public final static double TO_VERSION = 3.08;
    public final static String DESCRIPTION = "** Apply patch for bug 3.0.8 access control table change.";

    public AccessControlPatch(igcServer server) {
        super(server);
    }

    /**
     * Errors from the schema change or the version record are logged, not thrown, so the caller
     * cannot tell success from failure.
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
            // The version is recorded only after the column is added; if addAccessLocColumn
            // throws, recordFixVersionMdate is skipped.
            addAccessLocColumn(conn, dbtype);
            recordFixVersionMdate(conn, TO_VERSION);
        } catch (Exception e1) {
            LOG.error("error on fix content", e1);
        }
        // Only a connection opened here is closed; one supplied by the caller stays open for the
        // caller.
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

    private void addAccessLocColumn(Connection conn, int dbtype) throws Exception {
        String sql = null;
        // The #VARCHAR# placeholder is passed through SqlDialect.toDialectSql with dbtype before
        // the statement is executed.
        sql = "ALTER TABLE igcaccl ADD lloc #VARCHAR#(10) DEFAULT NULL";
        sql = SqlDialect.toDialectSql(dbtype, sql);
        executeSchemaStatement(conn, sql);
    }
}
