/*
 * Creates the seven-column igcsjm table. applyScheduleFix uses the caller's connection, or opens
 * its own; in that case it closes it and returns without changes when checkVersion gives a
 * positive result. After the table is created the fix version is recorded. Exceptions are logged,
 * not thrown, and only a connection opened here is closed.
 */
package com.velradex.patch;

import com.velradex.sql.SqlDialect;
import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleResultPatch extends PatchBase {

    private static final Logger log = LoggerFactory.getLogger(ScheduleResultPatch.class);

    public static final double fromVersion = 3.1;

    public static final double toVersion = 3.1;

    public static final String DESCRIPTION = "** Apply patch for bug 3.1.0 schedule result table.";

    public ScheduleResultPatch(igcServer mAgent) {
        super(mAgent);
    }

    public void applyScheduleFix(Connection conn, int dbType, String appDir) {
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
            createScheduleResultTable(conn, dbType);
            // If table creation throws, this call is skipped and the version is left unrecorded.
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

    /**
     * The statement is built with #CHAR#, #VARCHAR# and #SMALL_NUMBER# placeholders and converted
     * for dbType by SqlDialect.toDialectSql. The closing parenthesis is appended on the memo line,
     * so any new column must go before it.
     */
    private void createScheduleResultTable(Connection conn, int dbType) throws Exception {
        String tableName = null;
        tableName = "CREATE TABLE igcsjm (";
        tableName += "jid #CHAR#(17), ";
        tableName += "executeid #CHAR#(17), ";
        // seq is the only column declared NOT NULL.
        tableName += "seq #SMALL_NUMBER# NOT NULL, ";
        tableName += "content #VARCHAR#(1000), ";
        tableName += "uptdate #CHAR#(24) DEFAULT NULL, ";
        tableName += "pstatus #SMALL_NUMBER#, ";
        tableName += "memo #VARCHAR#(100))";
        tableName = SqlDialect.toDialectSql(dbType, tableName);
        executeSchemaStatement(conn, tableName);
    }
}
