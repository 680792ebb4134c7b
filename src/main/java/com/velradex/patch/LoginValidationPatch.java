/*
 * Adds the igcaccl and igcaccls login access tables and their composite indexes, then records
 * version 3.06. applyPatch accepts a caller's connection or opens one itself. When it opens its
 * own, a positive checkVersion result closes it and returns before any change. createAccessTables
 * issues its four statements in order, each converted by SqlDialect for dbtype.
 */
package com.velradex.patch;

import com.velradex.sql.SqlDialect;
import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the login access tables igcaccl and igcaccls with their indexes.
 *
 */
public class LoginValidationPatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(LoginValidationPatch.class);
    public final static double FROM_VERSION = 3.06;
    public final static double TO_VERSION = 3.06;
    public final static String DESCRIPTION = "** Apply patch for bug 3.0.6 login validation changed.";

    public LoginValidationPatch(igcServer server) {
        super(server);
    }

    /**
     * Every error is logged rather than propagated, so a failed table creation still returns
     * normally.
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
            // If this throws partway, recordFixVersionMdate is skipped and any table already
            // created remains.
            createAccessTables(conn, dbtype);

            // mark as done
            recordFixVersionMdate(conn, TO_VERSION);
        } catch (Exception e1) {
            LOG.error("error on fix content", e1);
        }
        // A connection supplied by the caller is left open.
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

    private void createAccessTables(Connection conn, int dbtype) throws Exception {

        // create igcaccl and igcaccls tables.
        String sql = null;
        // Both tables must exist before their indexes, so the CREATE TABLE statements run first;
        // #CHAR#, #VARCHAR# and #BIG_NUMBER# are placeholders handed to SqlDialect.
        sql = "CREATE TABLE igcaccl (tuid #CHAR#(17) NOT NULL, cuid #CHAR#(17) NOT NULL, mtsid #CHAR#(17)," +
        " cdate #BIG_NUMBER#, mdate #BIG_NUMBER#, lstat #CHAR#(1), ltemp #CHAR#(1)," +
        " userid #VARCHAR#(100), mts_name #VARCHAR#(100), lhost #VARCHAR#(100), lhostip #VARCHAR#(100))";
        sql = SqlDialect.toDialectSql(dbtype, sql);
        executeSchemaStatement(conn, sql);

        sql = "CREATE TABLE igcaccls (tuid #CHAR#(17) NOT NULL, suid #CHAR#(17) NOT NULL," +
        " mdate #BIG_NUMBER#, lstat #CHAR#(1))";
        sql = SqlDialect.toDialectSql(dbtype, sql);
        executeSchemaStatement(conn, sql);

        // Each index covers tuid plus the table's second key column, cuid for igcaccl and suid for
        // igcaccls.
        sql = "CREATE INDEX idx_igcaccl_01 ON igcaccl (tuid, cuid)";
        sql = SqlDialect.toDialectSql(dbtype, sql);
        executeSchemaStatement(conn, sql);

        sql = "CREATE INDEX idx_igcaccls_01 ON igcaccls (tuid, suid)";
        sql = SqlDialect.toDialectSql(dbtype, sql);
        executeSchemaStatement(conn, sql);
    }
}
