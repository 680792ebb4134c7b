/*
 * Adds an mctype column to tables igcmcc and igcmce and fills it from igcms rows that match on
 * iuid and mts, then records version 3.07. applyPatch opens its own connection only when none is
 * passed, and in that case does nothing if checkVersion returns a positive value.
 * updateMctypeColumns runs the two ALTER statements before the two UPDATE statements that write
 * the new columns.
 */
package com.velradex.patch;

import com.velradex.sql.SqlDialect;
import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainTablePatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(MainTablePatch.class);
    public final static double FROM_VERSION = 3.07;
    public final static double TO_VERSION = 3.07;
    public final static String DESCRIPTION = "** Apply patch for bug 3.0.7 main table changes.";

    public MainTablePatch(igcServer server) {
        super(server);
    }

    /**
     * Failures are logged and swallowed, and a caller-supplied connection is not closed here.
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
            // If any statement inside throws, the remaining statements and the version record are
            // skipped.
            updateMctypeColumns(conn, dbtype);
            // mark as done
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

    private void updateMctypeColumns(Connection conn, int dbtype) throws Exception {
        // add mctype to current and copied
        String sql = null;
        // Only the ALTER statements go through SqlDialect; the UPDATE statements below carry their
        // row-limit syntax built by hand and are sent as written.
        sql = "ALTER TABLE igcmcc ADD mctype #SMALL_NUMBER# DEFAULT NULL";
        sql = SqlDialect.toDialectSql(dbtype, sql);
        executeSchemaStatement(conn, sql);

        sql = "ALTER TABLE igcmce ADD mctype #SMALL_NUMBER# DEFAULT NULL";
        sql = SqlDialect.toDialectSql(dbtype, sql);
        executeSchemaStatement(conn, sql);

        // populate types from main table; the single-row limit syntax depends on the database type
        sql = "UPDATE igcmcc SET mctype = (SELECT ";
        // The correlated subquery is limited to one row by dbtype: TOP 1 goes after SELECT for 10,
        // 11 and 12, and for the others the switch chooses a trailing clause.
        if (dbtype == 10 || dbtype == 11 || dbtype == 12) {
            sql = sql + " TOP 1 ";
        }
        sql = sql + " mctype FROM igcms ";
        sql = sql + " WHERE igcms.iuid=igcmcc.iuid AND igcms.mts=igcmcc.mts ";
        // Example for dbtype 5: UPDATE igcmcc SET mctype = (SELECT mctype FROM igcms WHERE
        // igcms.iuid=igcmcc.iuid AND igcms.mts=igcmcc.mts LIMIT 1) WHERE EXISTS (...). Types not
        // listed, including 10 to 12, only close the subquery.
        switch (dbtype) {
            case 1:
            case 2:
            case 3:
            case 4: {
                sql = sql + " AND ROWNUM < 2)";
                break;
            }
            case 5:
            case 52:
            case 53: {
                sql = sql + " LIMIT 1)";
                break;
            }
            case 21: {
                sql = sql + " FETCH FIRST 1 ROWS ONLY)";
                break;
            }
            default: {
                sql = sql + ")";
                break;
            }
        }

        // only update rows that have a matching igcms row
        sql = sql + " WHERE EXISTS (";
        // The EXISTS filter repeats the subquery's match, so rows without an igcms partner are
        // left untouched instead of being set from an empty result.
        sql = sql + " SELECT iuid FROM igcms";
        sql = sql + " WHERE igcms.iuid=igcmcc.iuid AND igcms.mts=igcmcc.mts ";
        sql = sql + ")";

        executeSchemaStatement(conn, sql);

        // update copy
        sql = "UPDATE igcmce SET mctype = (SELECT ";
        // Built the same way as the igcmcc update, with igcmce in the correlation.
        if (dbtype == 10 || dbtype == 11 || dbtype == 12) {
            sql = sql + " TOP 1 ";
        }
        sql = sql + " mctype FROM igcms ";
        sql = sql + " WHERE igcms.iuid=igcmce.iuid AND igcms.mts=igcmce.mts ";
        switch (dbtype) {
            case 1:
            case 2:
            case 3:
            case 4: {
                sql = sql + " AND ROWNUM < 2)";
                break;
            }
            case 5:
            case 52:
            case 53: {
                sql = sql + " LIMIT 1)";
                break;
            }
            case 21: {
                sql = sql + " FETCH FIRST 1 ROWS ONLY)";
                break;
            }
            default: {
                sql = sql + ")";
                break;
            }
        }

        // only update rows that have a matching igcms row
        sql = sql + " WHERE EXISTS (";
        sql = sql + " SELECT iuid FROM igcms";
        sql = sql + " WHERE igcms.iuid=igcmce.iuid AND igcms.mts=igcmce.mts ";
        sql = sql + ")";

        executeSchemaStatement(conn, sql);
    }
}
